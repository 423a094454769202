// Stand-in for the platform's CommonParam: the named parameters of an eventual-consistency call.
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {
}
