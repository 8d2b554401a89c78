package com.evterel.component.result;

/**
 * 带数据的返回结构: {"code": 1, "message": "...", "data": T, "total": n}; total counts all rows
 * of a paged list.
 */
public class EmResult2<T> extends EmResult {

    public T data;

    public int total;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
