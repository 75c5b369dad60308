/*
 * Immutable value holding a component name, a long time and a float weight, with equality, hashing
 * and a text form built from those three fields. The string constructor parses a flattened
 * component name with ComponentName.unflattenFromString, so a string without a slash gives a null
 * activity, which equals and hashCode both treat as an ordinary null value.
 */
package com.mivorio.dev265723.app277530;

import android.content.ComponentName;

import java.math.BigDecimal;

public final class ActivityTimeWeight {
	public final ComponentName activity;
	public final long time;
	public final float weight;

	public ActivityTimeWeight(ComponentName activity, long time, float weight) {
		this.activity = activity;
		this.time = time;
		this.weight = weight;
	}

	public ActivityTimeWeight(String activityString, long time, float weight) {
		this(ComponentName.unflattenFromString(activityString), time, weight);
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj != null && getClass() == obj.getClass()) {
			ActivityTimeWeight other = (ActivityTimeWeight) obj;
			if (this.activity == null) {
				if (other.activity != null) {
					return false;
				}
			} else if (!this.activity.equals(other.activity)) {
				return false;
			}
			// Weights compare by float bit patterns, so NaN equals NaN but 0.0f and -0.0f differ,
			// keeping equals consistent with hashCode.
			return (this.time == other.time) && (Float.floatToIntBits(this.weight) == Float
					.floatToIntBits(other.weight));
		}
		return false;
	}

	@Override
	public final int hashCode() {
		// Adds 31 to the activity hash (0 when null), multiplies by 31, adds the 64-bit time
		// folded by XOR of its halves, multiplies by 31 again and adds the weight bits; for
		// example, time 1 folds to 1.
		int result = ((((((this.activity == null) ? 0 : this.activity.hashCode()) + 31) * 31) + ((int) (this.time ^ (this.time >>> 32)))) * 31)
				+ Float.floatToIntBits(this.weight);
		return result;
	}

	@Override
	public final String toString() {
		StringBuilder result = new StringBuilder();
		result.append("[");
		result.append("; activity:").append(this.activity);
		result.append("; time:").append(this.time);
		// BigDecimal prints the float's exact binary value, so a weight of 0.1f shows as
		// 0.100000001490116119384765625.
		result.append("; weight:").append(new BigDecimal(this.weight));
		result.append("]");
		return result.toString();
	}
}
