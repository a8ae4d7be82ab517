/*
 * Shows a two-pane category browser: a ListView of top-level categories on the left and a GridView
 * of the selected category's sub-categories on the right. onCreateView sends taps on both views to
 * onItemClick and starts getXmlData. getXmlData POSTs to the category endpoint and passes the text
 * to gsonXml, which rebuilds listLeft and calls setAdapter. A left tap swaps the grid's adapter,
 * and a grid tap opens the chosen sub-category URL in WebActivity. listLeft is the shared state:
 * onResume refetches when it is empty, and grid taps index into it through the list's checked
 * position.
 */
package tv.raldalia.m.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

import tv.raldalia.m.R;
import tv.raldalia.m.activity.WebActivity;
import tv.raldalia.m.adapter.CategoryLeftAdapter;
import tv.raldalia.m.adapter.CategoryRightAdapter;
import tv.raldalia.m.appContext.AppContext;
import tv.raldalia.m.bean.CategoryBean;
import tv.raldalia.m.bean.UrlValue;

public class CategoryTab extends Fragment implements OnItemClickListener{

	/**
	 * Top-level categories, each carrying its own sub-category list. Both adapters are built from
	 * this list, and it is cleared and refilled on every successful parse.
	 */
	private List<CategoryBean> listLeft = new ArrayList<CategoryBean>();
	private CategoryLeftAdapter adapterLeft;
	private CategoryRightAdapter adapterRight;
	private ListView listView;
	private GridView gridView;
	private AsyncHttpClient asyncHttpClient;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){

		LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.tab_category, container, false);
		listView = (ListView) layout.findViewById(R.id.category_left);
		gridView = (GridView) layout.findViewById(R.id.category_right);
		listView.setOnItemClickListener(this);
		gridView.setOnItemClickListener(this);
		listView.setSelector(R.color.catagory_bg_sel);
		listView.setDivider(null);
		getXmlData();

		return layout;

	}

	@Override
	public void onResume(){
		// An empty list means no load has succeeded yet, for example after a network failure, so
		// each resume retries the fetch.
		if(listLeft.isEmpty()){
			getXmlData();
		}
		super.onResume();
	}

	private void getXmlData(){

		AppContext myApp = (AppContext)getActivity().getApplicationContext();
		asyncHttpClient = new AsyncHttpClient();
		asyncHttpClient.post(UrlValue.CATEGORY, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody){
				// The response can arrive after the fragment has been detached. getActivity() is
				// then null, and building a Toast or adapters with it would fail, so the result is
				// dropped.
				if (getActivity() == null) {
					return;
				}
				String json;
				try {
					// Line breaks are removed before parsing. The try also covers gsonXml and
					// setAdapter, so a missing key, a wrong JSON type, or an empty catelist (which
					// fails at listLeft.get(0)) all end in the same toast as a failed request.
					json = new String(responseBody,"utf-8").replaceAll("\n","").replaceAll("\r","");
					gsonXml(json);
				} catch (Exception e) {
					e.printStackTrace();
					getXmlError();
				}		
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error){
				if (getActivity() == null) {
					return;
				}
				getXmlError();
			}
		});
	}
		
	private void getXmlError(){
		Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_SHORT).show();
	}

	private void gsonXml(String strXML){

		JsonObject jobjAll = getJsonObject(strXML);
		// catelist is turned back into text and parsed again as an array. If catelist is missing,
		// get returns null and this line throws.
		JsonArray jarrCategory =  getJsonArray(jobjAll.get("catelist").toString());
		// Clearing before refilling stops a second fetch, such as one started from onResume, from
		// adding duplicates.
		listLeft.clear();
		for(int nCategoryIndex=0; nCategoryIndex<jarrCategory.size(); nCategoryIndex++){
			CategoryBean categoryBean = new CategoryBean();

			//1.添加categoryBean里的值(Left)
			JsonObject jobjCategory = jarrCategory.get(nCategoryIndex).getAsJsonObject();
			// Every entry must have image, title and url. If one is missing, get returns null and
			// the getAsString call throws.
			categoryBean.setImage(jobjCategory.get("image").getAsString());
			categoryBean.setTitle(jobjCategory.get("title").getAsString());
			categoryBean.setUrl(jobjCategory.get("url").getAsString());

			//2.添加subCategory里的值(Right)
			if(jobjCategory.has("category2")){
				JsonArray jarrSubCategory =  getJsonArray(jobjCategory.get("category2").toString());
				List<CategoryBean> listRight = new ArrayList<CategoryBean>();
				for(int nSubCategoryIndex=0; nSubCategoryIndex<jarrSubCategory.size(); nSubCategoryIndex++){
					JsonObject jobjSubCategory = jarrSubCategory.get(nSubCategoryIndex).getAsJsonObject();
					CategoryBean subcategoryBean = new CategoryBean();
					subcategoryBean.setImage(jobjSubCategory.get("image").getAsString());
					subcategoryBean.setTitle(jobjSubCategory.get("title").getAsString());
					subcategoryBean.setUrl(jobjSubCategory.get("url").getAsString());
					listRight.add(subcategoryBean);
				}
				categoryBean.setSubCategory(listRight);
			}
			listLeft.add(categoryBean);
		}

		setAdapter();
	}

	private JsonObject getJsonObject(String jsonString){
		JsonParser parser = new JsonParser();
		return parser.parse(jsonString).getAsJsonObject();
	}

	private JsonArray getJsonArray(String jsonString){
		JsonParser parser = new JsonParser();
		return parser.parse(jsonString).getAsJsonArray();
	}

	private void setAdapter(){
		adapterLeft = new CategoryLeftAdapter(getActivity(),listLeft);
		// The grid starts with the first category's children and row 0 is marked checked, which is
		// the position the grid branch of onItemClick reads through getCheckedItemPosition.
		adapterRight = new CategoryRightAdapter(getActivity(),listLeft.get(0).getSubCategory());
		listView.setAdapter(adapterLeft);
		listView.setItemChecked(0, true);
		gridView.setAdapter(adapterRight);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Both views share this listener, so the parent's id decides which pane was tapped.
		switch (parent.getId()) {
		case R.id.category_left:
			// Only the grid's adapter is replaced here. The grid branch finds the parent category
			// from the list's checked row.
			adapterRight = new CategoryRightAdapter(getActivity(),listLeft.get(position).getSubCategory());
			gridView.setAdapter(adapterRight);
			break;

		case R.id.category_right:
			Intent jumpIntent = new Intent(getActivity(), WebActivity.class);
			// Example: with left row 2 checked and grid cell 3 tapped, the URL passed is
			// listLeft.get(2).getSubCategory().get(3).getUrl().
			jumpIntent.putExtra("url", listLeft.get(listView.getCheckedItemPosition()).getSubCategory().get(position).getUrl());
			startActivityForResult(jumpIntent, 1);
			break;
		}

	}
}
