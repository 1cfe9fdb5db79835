package com.galvozo.pyj.objects;

import com.galvozo.pyj.Mod;
import com.galvozo.pyj.errors.AccessError;
import com.galvozo.pyj.errors.RuntimeError;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a Java constructor as a callable script function. exec unwraps each PyObject argument to
 * its Java value, invokes the constructor reflectively and wraps the new instance with
 * PyObject.from. With no constructor given, it instead calls the class's no-argument newInstance.
 * Access problems become AccessError, while instantiation failures and exceptions thrown inside
 * the constructor become RuntimeError.
 */
public class JCMod extends Mod {

    private final Constructor<?> con;
    private final Class<?> cls;

    public JCMod(String name, Class<?> cls, int min, int max, Constructor<?> con) {
        // Varargs is true only when a constructor is given and it is declared varargs.
        super(name, min, max, con != null && con.isVarArgs());
        this.con = con;
        this.cls = cls;
    }

    public JCMod(Class<?> cls, int min, int max, Constructor<?> con) {
        // The function takes the class's simple name, e.g. java.util.ArrayList becomes ArrayList.
        this(cls.getSimpleName(), cls, min, max, con);
    }

    public JCMod(Class<?> cls, int size, Constructor<?> con) {
        this(cls, size, size, con);
    }

    public JCMod(Class<?> cls, Constructor<?> con) {
        // Arity defaults to the constructor's parameter count, or zero without one, e.g. a
        // two-parameter constructor takes exactly two arguments.
        this(cls, con == null ? 0 : con.getParameterTypes().length, con);
    }

    @Override
    public PyObject exec(List<PyObject> objs) {
        if (con == null) {
            try {
                // An instantiation failure raises a RuntimeError with its message.
                return PyObject.from(cls.newInstance());
            } catch (InstantiationException e) {
                throw new RuntimeError(e.getMessage());
            } catch (IllegalAccessException e) {
                throw new AccessError();
            }
        }
        // Arguments are passed in order as their underlying Java values; a mismatched type comes
        // out of newInstance as IllegalArgumentException, which is not caught here.
        List list = new ArrayList(objs.size());
        for (PyObject obj : objs) {
            list.add(obj.get());
        }
        Object result;
        try {
            result = con.newInstance(list.toArray());
        } catch (InvocationTargetException e) {
            // An exception thrown inside the constructor raises a RuntimeError with its message.
            throw new RuntimeError(e.getCause() == null ? e.getMessage() : e.getCause().getMessage());
        } catch (InstantiationException e) {
            throw new RuntimeError(e.getMessage());
        } catch (IllegalAccessException e) {
            throw new AccessError();
        }
        return PyObject.from(result);
    }

    @Override
    public boolean equals(Object o) {
        // Another JCMod is the same mod only when it wraps the same constructor.
        return super.equals(o) && (!(o instanceof JCMod) || java.util.Objects.equals(con, ((JCMod) o).con));
    }

    @Override
    public Mod clone(String name, Mod mod) {
        // The mod argument is ignored; the copy reuses this constructor, class and arity under the
        // new name.
        return new JCMod(name, cls, getMin(), getMax(), con);
    }
}
