/*
 * Checks each of the five primitive list bridge classes. The test finds the static
 * $default$mutableCopyWithCapacity method and calls it on a Proxy of the list type with capacity
 * 7. The proxy records the capacity it receives and returns itself, so the test can show that the
 * bridge passes the capacity on once and returns what the list returned.
 */
package com.bravemex.protobuf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class ListBridgeTest {
    @Test
    public void eachBridgeForwardsToTheListsOwnTypedCopy() throws Exception {
        Class<?>[] bridges = {
            Internal$BooleanList$_CC.class, Internal$DoubleList$_CC.class, Internal$FloatList$_CC.class,
            Internal$IntList$_CC.class, Internal$LongList$_CC.class
        };
        for (Class<?> bridge : bridges) {
            // The first public method is only a fallback; the loop swaps in the named bridge
            // method when one exists.
            Method forward = bridge.getMethods()[0];
            for (Method m : bridge.getMethods()) {
                if (m.getName().equals("$default$mutableCopyWithCapacity")) forward = m;
            }
            // The first parameter is the list interface that the proxy implements.
            Class<?> listType = forward.getParameterTypes()[0];
            List<Integer> capacities = new ArrayList<>();
            Object[] copy = new Object[1];
            Object list = Proxy.newProxyInstance(listType.getClassLoader(), new Class<?>[] {listType},
                (proxy, method, args) -> {
                    capacities.add((Integer) args[0]);
                    copy[0] = proxy;
                    return proxy;
                });

            // A null target, because the bridge method is static.
            Object result = forward.invoke(null, list, 7);

            // Exactly one call on the list, with the capacity passed through unchanged.
            assertEquals(List.of(7), capacities);
            assertSame(copy[0], result);
        }
    }
}
