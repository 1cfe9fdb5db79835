package com.galvozo.pyj.objects;

import com.galvozo.pyj.Mod;
import com.galvozo.pyj.errors.AccessError;
import com.galvozo.pyj.errors.RuntimeError;
import com.galvozo.pyj.errors.TypeError;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a Java method, either static or bound to a target object, as a script function. exec
 * unwraps each argument to its Java value, invokes the method on the stored target and wraps the
 * result with PyObject.from. Reflection errors become AccessError, TypeError or RuntimeError.
 */
public class JMod extends Mod {

    /**
     * Target of the call; JClass passes null for static methods.
     */
    private final Object obj;
    private final Method method;

    public JMod(String name, Method m, int min, int max, Object obj) {
        // The name can differ from the method's own, which clone uses when a method is stored
        // under another name.
        super(name, min, max, m.isVarArgs());
        this.obj = obj;
        this.method = m;
    }

    public JMod(Method m, int min, int max, Object obj) {
        this(m.getName(), m, min, max, obj);
    }

    public JMod(Method m, int size, Object obj) {
        this(m, size, size, obj);
    }

    public JMod(Method m, Object obj) {
        // Arity defaults to exactly the method's parameter count.
        this(m, m.getParameterTypes().length, obj);
    }

    @Override
    public PyObject exec(List<PyObject> objs) {
        List list = new ArrayList(objs.size());
        for (PyObject obj : objs) {
            list.add(obj.get());
        }
        Object result;
        try {
            // A void method returns null here, and that null goes to PyObject.from.
            result = method.invoke(obj, list.toArray());
        } catch (IllegalAccessException e) {
            throw new AccessError();
        } catch (IllegalArgumentException e) {
            // An argument of the wrong type or count raises TypeError, which PyBase.__exec__
            // treats as a mismatch and moves on to the next overload of the same arity.
            throw new TypeError();
        } catch (InvocationTargetException e) {
            // Exceptions thrown by the method itself raise a RuntimeError with their message.
            throw new RuntimeError(e.getCause() == null ? e.getMessage() : e.getCause().getMessage());
        }
        return PyObject.from(result);
    }

    @Override
    public boolean equals(Object o) {
        // Another JMod is the same mod only when it wraps the same method.
        return super.equals(o) && (!(o instanceof JMod) || method.equals(((JMod) o).method));
    }

    @Override
    public Mod clone(String name, Mod mod) {
        // The mod argument is ignored; the copy keeps this method, target and arity under the new
        // name.
        return new JMod(name, method, getMin(), getMax(), obj);
    }
}
