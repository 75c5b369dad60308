/*
 * Ranks the chooser's activities by usage: each weight is reset to zero, history records are added
 * newest first with a falling factor, and the list is sorted in place.
 */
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
    /**
     * Maps package name to ResolveWeight; reused across calls and cleared at the start of each.
     */
    private final Map packageScores;

    private PackageScoreRanker(ActivityChooserModel model) {
        this.owner = model;
        this.packageScores = new HashMap();
    }

    PackageScoreRanker(ActivityChooserModel model, byte unused) {
        this(model);
    }

    @Override
    public final void onListsUpdated(List activities, List historicalRecords) {
        Map map = this.packageScores;
        map.clear();
        int activityCount = activities.size();
        int activityIndex = 0;
        while (activityIndex < activityCount) {
            ResolveWeight rankedActivity = (ResolveWeight)activities.get(activityIndex);
            rankedActivity.weight = 0.0f;
            // Two activities from one package share a key, so only the last one put receives
            // history weight.
            map.put(rankedActivity.resolveInfo.activityInfo.packageName, rankedActivity);
            ++activityIndex;
        }
        // newer records count more, each older one is damped by 0.95
        int recordIndex = historicalRecords.size() - 1;
        float damping = 1.0f;
        // Example with history A, B, A (oldest first), weight 1 each: A gets 1, B gets 0.95, A
        // gets 0.9025 more, so A ends at 1.9025.
        while (recordIndex >= 0) {
            ActivityTimeWeight usageRecord = (ActivityTimeWeight)historicalRecords.get(recordIndex);
            ResolveWeight rankedActivity = (ResolveWeight)map.get(usageRecord.activity.getPackageName());
            if (rankedActivity != null) {
                float weight = rankedActivity.weight;
                rankedActivity.weight = usageRecord.weight * damping + weight;
                // The factor shrinks only for records whose package is in the list; unmatched
                // records do not age later ones.
                damping = 0.95f * damping;
            }
            --recordIndex;
        }
        Collections.sort(activities);
    }
}
