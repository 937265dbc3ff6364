package com.velrator.cl;

import com.velrator.api.VelraTorSDK;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.ConcurrentHashMap;

public class NBClassLoader extends URLClassLoader {

    private ConcurrentHashMap<String, Class> loadedClasses = new ConcurrentHashMap<>();

    public NBClassLoader(URL[] urls) {
        super(urls);
    }

    public NBClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    // Child-first lookup: this loader's URLs are searched before delegating to the parent; results are cached.
    // Synchronized so that two threads asking for one name neither define it twice nor get two classes.
    @Override
    public synchronized Class<?> loadClass(String name) throws ClassNotFoundException {
        VelraTorSDK.printMsg("current-loadClassName---------"+name);

        Class clazz;

        // Returning the cached class avoids calling findClass twice for one name, which would
        // define it again and throw LinkageError.
        if (loadedClasses.containsKey(name)){
            clazz=loadedClasses.get(name);
            VelraTorSDK.printMsg("className.get---------"+clazz);
            return clazz;
        }

        try {
            clazz=super.findClass(name);
            VelraTorSDK.printMsg("findClass---------"+clazz);
        }catch (ClassNotFoundException e){
            // A class missing from these URLs falls back to the parent; a class found here that fails
            // to define is not hidden behind the parent's. Only com.velrator names print a stack trace.
            if(name.startsWith("com.velrator")){
                e.printStackTrace();
            }
            clazz = getParent().loadClass(name);
            VelraTorSDK.printMsg("loadClass---------"+clazz);
        }
        if (clazz==null){
            clazz = getParent().loadClass(name);
            VelraTorSDK.printMsg("loadClass---------"+clazz);
        }

        loadedClasses.put(name,clazz);
        return clazz;
    }

    /**
     * Made public so URLs can be added after construction.
     */
    @Override
    public void addURL(URL url) {
        super.addURL(url);
    }

}
