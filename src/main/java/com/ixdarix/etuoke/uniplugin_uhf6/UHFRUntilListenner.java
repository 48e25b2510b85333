/*
 * Receives a scan's distinct tag count and its set of hex EPC strings.
 */
package com.ixdarix.etuoke.uniplugin_uhf6;

import java.util.Set;

public interface UHFRUntilListenner {
    void callBackResult(int num, Set<String> datas);
}
