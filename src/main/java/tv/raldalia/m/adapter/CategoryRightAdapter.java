/*
 * List adapter that shows each sub-category as its image plus its title. A ViewHolder caches the
 * two child views of every recycled row. Each bind passes the image URL to the shared Universal
 * Image Loader instance, which AppContext.onCreate initializes, together with the display options
 * built once in the constructor.
 */
package tv.raldalia.m.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import tv.raldalia.m.R;
import tv.raldalia.m.bean.CategoryBean;

/**
 * 分类页右侧二级分类 (图片+名称)
 */
public class CategoryRightAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<CategoryBean> list;
    /**
     * The same placeholder drawable is shown while loading, for an empty URI and on failure, and
     * loaded images are cached both in memory and on disk.
     */
    private DisplayImageOptions options;

    public CategoryRightAdapter(Context context, List<CategoryBean> list) {
        this.inflater = LayoutInflater.from(context);
        this.list = list;
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading)
                .showImageForEmptyUri(R.drawable.loading)
                .showImageOnFail(R.drawable.loading)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.category_right_item, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.category_right_img);
            holder.title = (TextView) convertView.findViewById(R.id.category_right_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CategoryBean category = list.get(position);
        holder.title.setText(category.getTitle());
        // This runs on every bind, including recycled rows, so each reused ImageView is pointed at
        // the URL of the current row.
        ImageLoader.getInstance().displayImage(category.getImage(), holder.image, options);
        return convertView;
    }

    /**
     * Holds a row's child views so they are looked up only when the row is first inflated.
     */
    private static class ViewHolder {
        ImageView image;
        TextView title;
    }
}
