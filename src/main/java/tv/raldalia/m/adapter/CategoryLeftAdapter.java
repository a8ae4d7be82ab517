/*
 * List adapter that shows the title of each top-level CategoryBean in one row. Rows are recycled:
 * the TextView is stored as the row's tag when the row is first inflated and read back on reuse,
 * so findViewById runs once per row view.
 */
package tv.raldalia.m.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import tv.raldalia.m.R;
import tv.raldalia.m.bean.CategoryBean;

/**
 * 分类页左侧一级分类列表
 */
public class CategoryLeftAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * The caller's list is held by reference; a null list counts as empty in getCount.
     */
    private List<CategoryBean> list;

    public CategoryLeftAdapter(Context context, List<CategoryBean> list) {
        this.inflater = LayoutInflater.from(context);
        this.list = list;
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
        // The position serves as the id, so an id belongs to a place in the list rather than to a
        // category.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView title;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.category_left_item, parent, false);
            title = (TextView) convertView.findViewById(R.id.category_left_title);
            convertView.setTag(title);
        } else {
            title = (TextView) convertView.getTag();
        }
        title.setText(list.get(position).getTitle());
        return convertView;
    }
}
