/*
 * Defines how ListViewAdapter creates a row view and fills that row with one item.
 */
package cn.zaltaren.android.listViewAdapter;

import android.view.View;

/**
 * ListViewAdapter的行初始化器：initView创建新行，fillView把数据填到行里
 */
public interface IListViewInitor {
	public View initView();

	public View fillView(View view, Object data, String MOTHED, int position);
}
