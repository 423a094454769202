// Stand-in for the platform's EventualConsistencyService: the framework calls execute with a
// CommonParam.
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class EventualConsistencyService {
    public abstract DtxResponse execute(Object paramObj, Object args) throws Exception;
}
