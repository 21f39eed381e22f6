/*
 * Base for page adapters: subclasses give the page count and match views to page objects, and must
 * override destroyItem, which otherwise throws.
 */
package app.adapter.base;

import android.database.DataSetObservable;
import android.view.View;
import android.view.ViewGroup;

/**
 * 页面适配器基类。
 */
public abstract class PagerAdapter {
    /**
     * Holds the observers of this adapter's data set.
     */
    public final DataSetObservable observable = new DataSetObservable();

    // 抽象方法：获取页面数量
    public abstract int getCount();

    // 抽象方法：判断视图与对象是否匹配
    public abstract boolean isViewFromObject(View view, Object object);

    // 销毁页面：子类必须重写，否则抛出异常
    public void destroyItem(ViewGroup container, int position, Object object) {
        throw new UnsupportedOperationException("Required method destroyItem was not overridden");
    }
}
