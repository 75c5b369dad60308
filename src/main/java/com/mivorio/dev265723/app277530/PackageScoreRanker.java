package com.mivorio.dev265723.app277530;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Weights each activity by its usage history, then sorts the list by ResolveWeight's natural
 * order.
 */
final class PackageScoreRanker
implements ListsCallback {
    final ActivityChooserModel owner;
    private final Map packageScores;

    private PackageScoreRanker(ActivityChooserModel activityChooserModel1) {
        this.owner = activityChooserModel1;
        this.packageScores = new HashMap();
    }

    PackageScoreRanker(ActivityChooserModel activityChooserModel1, byte unused) {
        this(activityChooserModel1);
    }

    @Override
    public final void onListsUpdated(List list, List list2) {
        // All weights restart at zero on each update. Activities are keyed by package name, so a
        // later activity with the same package replaces an earlier one.
        Map map = this.packageScores;
        map.clear();
        int n = list.size();
        int n2 = 0;
        while (n2 < n) {
            ResolveWeight rankedActivity = (ResolveWeight)list.get(n2);
            rankedActivity.weight = 0.0f;
            map.put(rankedActivity.resolveInfo.activityInfo.packageName, rankedActivity);
            ++n2;
        }
        // newer records count more, each older one is damped by 0.95
        int n3 = list2.size() - 1;
        // Example: three matching records of weight 1, newest first, give 1 + 0.95 + 0.9025 =
        // 2.8525. Records with no match do not advance the damping.
        float f = 1.0f;
        while (n3 >= 0) {
            ActivityTimeWeight usageRecord = (ActivityTimeWeight)list2.get(n3);
            ResolveWeight rankedActivity = (ResolveWeight)map.get(usageRecord.activity.getPackageName());
            if (rankedActivity != null) {
                float weight = rankedActivity.weight;
                rankedActivity.weight = usageRecord.weight * f + weight;
                f = 0.95f * f;
            }
            --n3;
        }
        Collections.sort(list);
    }
}
