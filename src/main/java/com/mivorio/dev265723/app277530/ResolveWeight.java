/*
 * Pairs a ResolveInfo with a mutable float weight, plus the ActivityChooserModel given at
 * construction. compareTo orders entries by descending weight. equals and hashCode use only the
 * weight, so two entries with equal weight but different ResolveInfo count as equal.
 */
package com.mivorio.dev265723.app277530;

import android.content.pm.ResolveInfo;

import java.math.BigDecimal;

/**
 * A ResolveInfo paired with a weight; instances sort by descending weight.
 */
public final class ResolveWeight implements Comparable {
	public float weight;
	final ActivityChooserModel weigher;
	public final ResolveInfo resolveInfo;

	public ResolveWeight(final ActivityChooserModel weigher, final ResolveInfo resolveInfo) {
		this.weigher = weigher;
		this.resolveInfo = resolveInfo;
	}

	@Override
	public final int compareTo(final Object obj) {
		final ResolveWeight resolveWeight = (ResolveWeight) obj;
		// The raw bit patterns of non-negative floats order like their values. For this=2.0 and
		// other=1.0, 1065353216 - 1073741824 is negative, so the heavier entry sorts first.
		return Float.floatToIntBits(resolveWeight.weight) - Float.floatToIntBits(this.weight);
	}

	@Override
	public final boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (this.getClass() != obj.getClass())
			return false;
		final ResolveWeight other = (ResolveWeight) obj;
		return Float.floatToIntBits(this.weight) == Float.floatToIntBits(other.weight);
	}

	@Override
	public final int hashCode() {
		return Float.floatToIntBits(this.weight) + 31;
	}

	@Override
	public final String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("[");
		builder.append("resolveInfo:").append(resolveInfo.toString());
		// BigDecimal prints the float's exact binary value, so 0.1f shows as
		// 0.100000001490116119384765625.
		builder.append("; weight:").append(new BigDecimal(weight));
		builder.append("]");
		return builder.toString();
	}
}
