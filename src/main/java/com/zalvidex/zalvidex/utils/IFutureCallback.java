/*
 * Receives either a result or an error, each tagged with a caller token.
 */
package com.zalvidex.zalvidex.utils;

public interface IFutureCallback<T> {
    public void futureCallbackSucess(int token, T result);    
    public void futureCallbackError(int token,int errorCode,Object errorobject);
}
