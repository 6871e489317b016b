/*
 * Compares and verifies the signing entries of installed packages, reaching the signature types
 * and the checking classes through ReflectionHelper lookups keyed by EncodedString values. Each
 * public method starts from getSignatures, which fetches a package's signature array and, below
 * API 21, passes it through removeDuplicateSignatures. The array is then either compared by equals
 * against another set through containsAll, or each entry's encoded bytes go into a reflectively
 * created verifier whose boolean result decides the outcome. No state is kept between calls, and
 * every lookup is repeated on each call.
 */
package com.intel.android.integrity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Static-only holder whose checks throw the reflection checked exceptions to the caller rather
 * than returning false when a lookup fails.
 */
final public class SignatureChecker {
    public static boolean signaturesMatch(Context context, String packageName)
            throws ClassNotFoundException, IllegalAccessException, InvocationTargetException {
        // True when every entry of the other package's set equals some entry of this app's own
        // set; extra entries on this app's side do not matter, and an empty set for the other
        // package yields true.
        return containsAll(getSignatures(context, context.getPackageName()), getSignatures(context, packageName));
    }

    public static boolean verifySignatureBytes(Context context, String packageName, byte[] expected, Object initArg, String instanceName)
            throws ClassNotFoundException, IllegalAccessException, InvocationTargetException {
        Object[] signatures = getSignatures(context, packageName);
        Class verifierClass = ReflectionHelper.loadClass(new EncodedString(new char[]{}));
        Method createMethod = ReflectionHelper.getClassMethod(verifierClass, new EncodedString(new char[]{}), new Class[]{String.class});
        Method initMethod = ReflectionHelper.getClassMethod(verifierClass, new EncodedString(new char[]{}), new Class[0]);
        Method updateMethod = ReflectionHelper.getClassMethod(verifierClass, new EncodedString(new char[]{}), new Class[]{byte[].class});
        Method verifyMethod = ReflectionHelper.getClassMethod(verifierClass, new EncodedString(new char[]{}), new Class[]{byte[].class});
        Method encodedMethod = ReflectionHelper.getClassMethod(ReflectionHelper.loadClass(new EncodedString(new char[]{})), new EncodedString(new char[]{}), new Class[0]);
        // One verifier is created by the static String-taking method with instanceName and
        // initialized once with initArg. The loop feeds each signature's encoded bytes into that
        // same object without re-creating it, checking expected after each update. The first
        // passing check returns true, and an empty array returns false.
        Object verifier = createMethod.invoke(null, new Object[]{instanceName});
        initMethod.invoke(verifier, new Object[]{initArg});
        for (Object signature : signatures) {
            updateMethod.invoke(verifier, new Object[]{(byte[]) encodedMethod.invoke(signature, new Object[0])});
            if (((Boolean) verifyMethod.invoke(verifier, new Object[]{expected})).booleanValue()) {
                return true;
            }
        }
        return false;
    }

    public static boolean verifyWithInputStream(Context context, String packageName, byte[] data, byte[] expected, String instanceName)
            throws ClassNotFoundException, IllegalAccessException, InvocationTargetException {
        Object[] signatures = getSignatures(context, packageName);
        Class readerClass = ReflectionHelper.loadClass(new EncodedString(new char[]{}));
        Method readMethod = ReflectionHelper.getClassMethod(readerClass, new EncodedString(new char[]{}), new Class[]{InputStream.class});
        Class verifierClass = ReflectionHelper.loadClass(new EncodedString(new char[]{}));
        Method createMethod = ReflectionHelper.getClassMethod(verifierClass, new EncodedString(new char[]{}), new Class[]{String.class});
        Method initMethod = ReflectionHelper.getClassMethod(verifierClass, new EncodedString(new char[]{}), new Class[0]);
        Method updateMethod = ReflectionHelper.getClassMethod(verifierClass, new EncodedString(new char[]{}), new Class[]{byte[].class});
        Method verifyMethod = ReflectionHelper.getClassMethod(verifierClass, new EncodedString(new char[]{}), new Class[]{byte[].class});
        Method encodedMethod = ReflectionHelper.getClassMethod(ReflectionHelper.loadClass(new EncodedString(new char[]{})), new EncodedString(new char[]{}), new Class[0]);
        // The reader instance comes from a static String-taking method on readerClass, looked up
        // separately from readMethod.
        Object reader = ReflectionHelper.getClassMethod(readerClass, new EncodedString(new char[]{}), new Class[]{String.class}).invoke(null, new EncodedString(new char[]{}).decode());
        for (Object signature : signatures) {
            // Each entry's encoded bytes are parsed by the reader, and a fresh verifier is created
            // and initialized with that parsed result before data is fed in. Each signing entry is
            // therefore tried on its own against expected, and the first success returns true.
            Object parsed = readMethod.invoke(reader, new Object[]{new ByteArrayInputStream((byte[]) encodedMethod.invoke(signature, new Object[0]))});
            Object verifier = createMethod.invoke(null, new Object[]{instanceName});
            initMethod.invoke(verifier, new Object[]{parsed});
            updateMethod.invoke(verifier, new Object[]{data});
            if (((Boolean) verifyMethod.invoke(verifier, new Object[]{expected})).booleanValue()) {
                return true;
            }
        }
        return false;
    }

    public static boolean signaturesMatchAny(Context context, Object[] expectedSignatures)
            throws ClassNotFoundException, IllegalAccessException, InvocationTargetException {
        // expectedSignatures is reduced first, and then every remaining entry must equal one of
        // this app's own entries.
        return containsAll(getSignatures(context, context.getPackageName()), removeDuplicateSignatures(expectedSignatures));
    }

    private final static boolean containsElement(Object[] elements, Object target) {
        for (Object element : elements) {
            // Calls target.equals, so a null target throws NullPointerException, while null
            // elements are only passed to equals as its argument.
            if (target.equals(element)) {
                return true;
            }
        }
        return false;
    }

    private final static boolean containsAll(Object[] elements, Object[] required) {
        // Stops at the first missing entry, and an empty required array gives true.
        for (Object element : required) {
            if (!containsElement(elements, element)) {
                return false;
            }
        }
        return true;
    }

    // Keeps an entry only when its first attribute differs from the second attribute of the entry before it.
    private final static Object[] removeDuplicateSignatures(Object[] signatures)
            throws ClassNotFoundException, IllegalAccessException, InvocationTargetException {
        // A single-entry array is returned untouched with no reflective lookups. An empty array
        // still goes through the block and comes back empty.
        if (1 != signatures.length) {
            ArrayList kept = new ArrayList(signatures.length);
            Class readerClass = ReflectionHelper.loadClass(new EncodedString(new char[]{}));
            Method readMethod = ReflectionHelper.getClassMethod(readerClass, new EncodedString(new char[]{}), new Class[]{InputStream.class});
            Class parsedClass = ReflectionHelper.loadClass(new EncodedString(new char[]{}));
            Method firstAttributeMethod = ReflectionHelper.getClassMethod(parsedClass, new EncodedString(new char[]{}), new Class[0]);
            Method secondAttributeMethod = ReflectionHelper.getClassMethod(parsedClass, new EncodedString(new char[]{}), new Class[0]);
            Method encodedMethod = ReflectionHelper.getClassMethod(ReflectionHelper.loadClass(new EncodedString(new char[]{})), new EncodedString(new char[]{}), new Class[0]);
            Object reader = ReflectionHelper.getClassMethod(readerClass, new EncodedString(new char[]{}), new Class[]{String.class}).invoke(null, new EncodedString(new char[]{}).decode());
            // previous starts as null, so the first entry's first attribute is compared against
            // null.
            Object previous = null;
            for (int i = 0; i < signatures.length; i++) {
                Object parsed = readMethod.invoke(reader, new Object[]{new ByteArrayInputStream((byte[]) encodedMethod.invoke(signatures[i], new Object[0]))});
                if (!firstAttributeMethod.invoke(parsed, new Object[0]).equals(previous)) {
                    kept.add(signatures[i]);
                }
                // Updated for dropped entries as well, so each entry is compared with its direct
                // predecessor in input order. For entries A, B, C where B's first attribute equals
                // A's second, B is dropped and C is still compared with B's second attribute.
                previous = secondAttributeMethod.invoke(parsed, new Object[0]);
            }
            signatures = kept.toArray();
        }
        return signatures;
    }

    private final static Object[] getSignatures(Context context, String packageName)
            throws ClassNotFoundException, IllegalAccessException, InvocationTargetException {
        PackageManager packageManager = context.getPackageManager();
        // 64 is the flag that asks for the package's signatures
        Object packageInfo = ReflectionHelper.getObjectMethod(packageManager, new EncodedString(new char[]{}), String.class, Integer.TYPE)
                .invoke(packageManager, new Object[]{packageName, Integer.valueOf(64)});
        // The package-info object's signature field is read reflectively and cast to Object[]. A
        // failing package lookup inside the invoked method surfaces as InvocationTargetException.
        Object[] signatures = (Object[]) ReflectionHelper.getField(packageInfo, new EncodedString(new char[]{})).get(packageInfo);
        // Below API level 21 the fetched array goes through removeDuplicateSignatures; from 21 up
        // it is returned as fetched.
        return Build.VERSION.SDK_INT < 21 ? removeDuplicateSignatures(signatures) : signatures;
    }
}
