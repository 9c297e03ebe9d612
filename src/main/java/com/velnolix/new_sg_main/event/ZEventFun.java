/*
 * The callback that ZEventCenter.DispatchEvent invokes for each event under a registered name.
 */
package com.velnolix.new_sg_main.event;

public interface ZEventFun {
    void OnEventCall(ZEvent pZEvent);
}
