/*
 * Plain data holder for a category: image URL, title, link and a nested list of sub-categories of
 * the same type, so a top-level entry carries its second level. CategoryLeftAdapter shows the
 * title, and CategoryRightAdapter shows the image and title.
 */
package tv.raldalia.m.bean;

import java.util.List;

//分类信息 (一级分类含二级分类列表)
public class CategoryBean {

    private String image;//分类图片
    private String title;//分类名称
    private String url;//分类链接
    private List<CategoryBean> subCategory;//二级分类

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<CategoryBean> getSubCategory() {
        return subCategory;
    }

    public void setSubCategory(List<CategoryBean> subCategory) {
        this.subCategory = subCategory;
    }

}
