/*
 * Callback that receives a changed key and its values from another process.
 */
package net.vallara.hyperdata;

import java.util.Map;

public interface HyperDataListener {
    void onDataChanged(String key, Map<String, String> valueMap);
}
