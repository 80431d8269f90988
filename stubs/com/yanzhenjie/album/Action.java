// Stand-in for Album 2.x com.yanzhenjie.album.Action: the result/cancel callback of a choice.
package com.yanzhenjie.album;

public interface Action<T> {
    void onAction(T result);
}
