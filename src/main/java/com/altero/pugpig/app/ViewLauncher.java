/*
 * Describes a view controller to present: its class, the arguments for one of its init methods,
 * and optional callbacks run after init and after the first layout. The constructor finds the init
 * method by reflection up front, so an argument list that matches no init method fails when the
 * launcher is built rather than when the activity starts;
 * ViewControllerHelper.presentViewController then packs these fields into intent extras.
 */
package com.altero.pugpig.app;

import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.RunnableWith;

import java.lang.reflect.Method;

public class ViewLauncher
  {
    Class<? extends ViewController> cls;
    Object [] args;
    RunnableWith onInitRunnable;
    RunnableWith onLoadRunnable;
    Method method;

    public static ViewLauncher launcherForClass(Class<? extends ViewController> cls, Object ... args)
      {
        return new ViewLauncher(cls, args);
      }//launcherForClass

    private ViewLauncher(Class<? extends ViewController> cls, Object[] args)
      {
        this.cls = cls;
        this.args = args;

        this.onInitRunnable = null;
        this.onLoadRunnable = null;
        this.method = null;

        // Takes the first method declared on cls itself, not inherited, whose name starts with
        // init, whose parameter count equals the argument count and whose types accept each
        // argument; getDeclaredMethods has no fixed order, so if two overloads accept the same
        // arguments either may be chosen.
        for (Method method : cls.getDeclaredMethods())
          {
            if (method.getName().startsWith("init"))
              {
                Class[] parmTypes = method.getParameterTypes();

                if (parmTypes.length == args.length)
                  {
                    boolean match = true;

                    for (int i = 0; i < args.length; ++i)
                      {
                        Object arg = args[i];

                        // A null argument matches any parameter type, including primitive ones;
                        // a primitive parameter takes an argument of its wrapper class.
                        if (arg != null && !Dispatch.boxed(parmTypes[i]).isAssignableFrom(arg.getClass()))
                          {
                            match = false;
                            break;
                          }//if
                      }//for

                    if (match)
                      {
                        this.method = method;
                        // Lets a private init method be called later through reflection.
                        this.method.setAccessible(true);
                        break;
                      }//if
                  }//if
              }//if
          }//for

        if (this.method == null)
          {
            throw new NoSuchMethodError(Dispatch.describeMethod(cls, "init", null));
          }//if
      }//ViewLauncher

    public ViewLauncher onInit(RunnableWith<? extends ViewController> runnable)
      {
        this.onInitRunnable = runnable;
        return this;
      }//onInit

    public ViewLauncher onLoad(RunnableWith<? extends ViewController> runnable)
      {
        this.onLoadRunnable = runnable;
        return this;
      }//onLoad
  }//ViewLauncher
