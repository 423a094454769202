// Stand-in for the platform's DtxResponse: the answer of an eventual-consistency call.
package kd.bos.kdtx.common.invoke;

public class DtxResponse {
}
