package com.galtenex.lmsapp.jsruntime;

import com.facebook.react.bridge.WritableNativeArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the JS runtime's native array: it keeps in Java the values pushed into it.
 */
@Implements(WritableNativeArray.class)
public class ShadowWritableNativeArray {
    private final List<Object> values = new ArrayList<>();

    @Implementation
    protected void pushString(String value) {
        values.add(value);
    }

    static List<Object> values(Object array) {
        return ((ShadowWritableNativeArray) Shadow.extract(array)).values;
    }
}
