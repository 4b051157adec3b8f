/*
 * Helpers for the cluster info window. computeRadius returns half the largest great-circle
 * distance between any two items, in meters. formatDistance turns that value into a meter or
 * kilometer string.
 */
package app.map;

import android.content.Context;

import com.google.maps.android.SphericalUtil;
import com.milalia.eptt.android.common.ui.StringIds;

import java.util.Collection;

final class ClusterUtils {
	public static double computeRadius(Collection<ClusterItem> userData) {
		double distance = 0.0;

		// Every ordered pair is measured, including each item with itself, so n items cost n*n
		// calls; null or empty input gives 0.
		if (userData != null && userData.size() > 0) {
			for (ClusterItem i : userData) {
				for (ClusterItem j : userData) {
					double d = SphericalUtil.computeDistanceBetween(i.getPosition(), j.getPosition());
					if (d > distance) {
						distance = d;
					}
				}
			}
		}

		// Round to 2 decimal points
		return Math.round(distance / 2.0 * 100) / 100.0;
	}

	public static String formatDistance(Context context, double radius) {
		// Transition to kilometer
		String dist = "0";

		// Zero or negative radius returns "0" with no unit.
		if (radius > 0) {
			int distanceUnit = StringIds.meter;

			if (radius >= 1000) {
				distanceUnit = StringIds.km;
				radius = radius / 1000.0;
			}

			// Round to 2 decimal points
			dist = Double.toString(Math.round(radius * 100) / 100.0);

			dist = String.format(context.getString(distanceUnit), dist);
		}

		return dist;
	}
}
