/*
 * Adapts any list for a list view by handing row creation and filling to an IListViewInitor, and
 * passes the same mode string on every fill call.
 */
package cn.zaltaren.android.listViewAdapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 通用的列表适配器，行的创建和填充交给IListViewInitor
 */
public class ListViewAdapter extends BaseAdapter {
	private IListViewInitor initor;
	private List<?> list;
	private String MOTHED;

	public ListViewAdapter(IListViewInitor initor, List<?> list, String MOTHED) {
		this.initor = initor;
		this.list = list;
		this.MOTHED = MOTHED;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the item id, so ids follow the list order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is created only when no recycled view is offered. A recycled row is filled again,
		// so fillView has to overwrite whatever the previous item set.
		if (convertView == null) {
			convertView = initor.initView();
		}
		initor.fillView(convertView, list.get(position), MOTHED, position);
		return convertView;
	}
}
