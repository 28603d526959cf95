/*
 * Adapts a list of Ackon beacons for a ListView, showing each beacon as one multi-line TextView
 * built from its alias, UUID, major and minor, id, delay time and coordinates.
 */
package kr.go.velmerel.app.android.plugins.ackon;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import kr.co.bellario.ackon.Ackon;

public class AckonListAdapter extends BaseAdapter {
	private final List<Ackon> list;

	public AckonListAdapter(List<Ackon> list) {
		this.list = list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is the TextView itself, stored as its own tag, so later rows reuse it
		// without building a new view.
		TextView tv = null;
		if (convertView == null) {
			tv = new TextView(parent.getContext());
			convertView = tv;
			convertView.setTag(tv);
		} else
			tv = (TextView) convertView.getTag();

		Ackon ackon = getItem(position);
		String str = ackon.getAlias();
		str += "\n" + ackon.getUuid();
		str += "\nMAJOR : " + ackon.getMajor() + ", " + "MINOR : "
				+ ackon.getMinor();
		str += "\n\nssrID : " + ackon.getId() + "\nDelayTime : "
				+ ackon.getDelayTime();
		str += "\nLocation : " + ackon.getLatitude() + ", "
				+ ackon.getLongitude();

		tv.setText(str);
		return convertView;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no row is ever requested from it.
		return list == null ? 0 : list.size();
	}

	@Override
	public Ackon getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
