// Stand-in for the maker's datax library: receives the data a stream object delivers.
package org.gardavan.datax.listener;

public interface DataListener<T> {
    void onData(T data);
}
