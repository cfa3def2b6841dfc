/*
 * Feeds a list view with one row per server in VpnManager, showing its flag, its location and a
 * signal icon chosen from its stored round-trip time. Each row reloads its ServerInfo through
 * VpnManager.loadServer, so the icon follows the latest saved value, and a recycled row view is
 * reused instead of being inflated again.
 */
package com.jalnorex.freefastvpn;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class ServerAdapter extends BaseAdapter {

	private final @NonNull MainActivity activity;

	public ServerAdapter(@NonNull MainActivity activity) {
		super();
		this.activity = activity;
	}

	/**
	 * Maps milliseconds to an icon in 100 ms bands: -1 gives the off icon, 0–99 four bars, 100–199
	 * three bars, and so on down to 300–399 for one bar; 400 or more, or any other negative, gives
	 * zero bars, so 150 shows three bars.
	 */
	private final int signalIconFor(long milliseconds) {
		if (milliseconds == -1L) return R.drawable.ic_signal_cellular_off_black_24dp;

		return (0L <= milliseconds && 99 >= milliseconds) ? R.drawable.ic_signal_cellular_4_bar_black_24dp :
			(100 <= milliseconds && 199 >= milliseconds) ? R.drawable.ic_signal_cellular_3_bar_black_24dp :
			(200 <= milliseconds && 299 >= milliseconds) ? R.drawable.ic_signal_cellular_2_bar_black_24dp :
			(300 <= milliseconds && 399 >= milliseconds) ? R.drawable.ic_signal_cellular_1_bar_black_24dp :
			R.drawable.ic_signal_cellular_0_bar_black_24dp;
	}

	public int getCount() { return VpnManager.instance.getServerCount(); }

	public @Nullable Object getItem(int index) { return null; }

	public long getItemId(int index) { return 0L; }

	public @NonNull View getView(int index, @Nullable View convertView, @Nullable ViewGroup parent) {
		ServerInfo serverInfo = VpnManager.instance.loadServer(activity, index);
		View server = convertView != null ?
			convertView :
			LayoutInflater.from(activity).inflate(R.layout.server_status, parent, false);

		// Setup flag
		TextView flag = (TextView) server.findViewById(R.id.flag);
		flag.setText((CharSequence) serverInfo.getFlag());

		// Setup server location
		TextView location = (TextView) server.findViewById(R.id.server);
		location.setText((CharSequence) serverInfo.getLocation());

		// Setup speed
		long rtt = serverInfo.getMilliSec();
		ImageView signal = (ImageView) server.findViewById(R.id.speed);
		signal.setImageResource(signalIconFor(rtt));

		return server;
	}
}
