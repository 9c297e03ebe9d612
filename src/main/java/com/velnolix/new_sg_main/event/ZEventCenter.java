/*
 * A process-wide publish/subscribe registry that keeps listeners per event name in one static map.
 * Every add, remove and dispatch locks that map, so listeners run on the dispatching thread while
 * the lock is held.
 */
package com.velnolix.new_sg_main.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZEventCenter {
    /**
     * Lists keep duplicates and stay in the map even after their last listener is removed; a
     * listener added twice is called twice per dispatch.
     */
    private static Map<String,List<ZEventFun>> listenerMaps=new HashMap<String,List<ZEventFun>>();

    static public void DispatchEvent(ZEvent pZEvent){
        synchronized (listenerMaps){
            List<ZEventFun> arrListener = listenerMaps.get(pZEvent.name);
            if(arrListener != null){
                // Walking backward runs the newest listener first, and a listener that removes
                // itself during its call does not shift the entries still to be visited, because
                // the lock is reentrant on the same thread.
                for (int i = arrListener.size() - 1; i >= 0; i--){
                    ZEventFun listener = arrListener.get(i);
                    if(listener != null){
                        listener.OnEventCall(pZEvent);
                    }
                }
            }
        }
    }

    static public void RemoveEventListener(String pEventName, ZEventFun pEventFun){
        synchronized (listenerMaps){
            // List.remove drops only the first equal entry, so one duplicate registration survives
            // each call.
            if (listenerMaps.containsKey(pEventName) && listenerMaps.get(pEventName).contains(pEventFun)){
                listenerMaps.get(pEventName).remove(pEventFun);
            }
        }
    }

    static public void AddEventListener(String pEventName, ZEventFun pEventFun){
        synchronized (listenerMaps) {
            if (!listenerMaps.containsKey(pEventName)) {
                List<ZEventFun> arrZEventFun = new ArrayList<ZEventFun>();
                arrZEventFun.add(pEventFun);
                listenerMaps.put(pEventName, arrZEventFun);
            } else {
                listenerMaps.get(pEventName).add(pEventFun);
            }
        }
    }
}
