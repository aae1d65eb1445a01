package com.altero.pugpig.util;

/**
 * Creates instances by class name via reflection, checked against an expected type.
 */
public class PPCustomClassHelper {

    public static <TargetClass> TargetClass instanceFromName(String className, Class targetProtocol) {
        Object instance = null;

        Class classType;
        try {
            classType = Class.forName(className);
            // Needs a public no-argument constructor; otherwise one of the logged exceptions is
            // caught and null is returned.
            instance = classType.newInstance();
        } catch (ClassNotFoundException cnfe) {
            // Chances are no package name has been provided, try to prefix it with provided package

            // Strip any "package " prefix from the package name
            String packageNameStripped = targetProtocol.getPackage().getName().replace("package ", "") + ".";

            // Retries once with the package of targetProtocol prepended; the contains check stops
            // the recursion when the prefixed name also fails.
            if (!className.contains(packageNameStripped)) {
                instance = instanceFromName(packageNameStripped + className, targetProtocol);
                return((TargetClass) instance);
            } else {
                Helper.Log("ClassNotFoundException in classFromName(%s): %s", className, cnfe.getMessage());
            }

        } catch (IllegalAccessException iae) {
            Helper.Log("IllegalAccessException in classFromName (%s): %s", className, iae.getMessage());

        } catch (InstantiationException ie) {
            Helper.Log("InstantiationException in classFromName (%s): %s", className, ie.getMessage());
        }

        // If the instance doesn't actually conform to the protocol in question, return nothing
        if (instance != null && !targetProtocol.isAssignableFrom(instance.getClass())) {
            instance = null;
        }

        return((TargetClass) instance);
    }

}
