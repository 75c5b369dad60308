/*
 * Callback that receives two lists at once whenever they are updated.
 */
package com.mivorio.dev265723.app277530;

import java.util.List;

public interface ListsCallback {
    void onListsUpdated(List activities, List historicalRecords);
}
