/*
 * Groups generic callback interfaces so that code blocks can be passed as values. Action types
 * return nothing, and Func types return a result typed by their last type parameter. The digit
 * gives the argument count, and an E suffix lets invoke throw a checked Exception.
 */
package com.duowan.pretendbaselibrary;

public class Method {

    /**
     * Runs a block with no arguments and no result; unlike ActionE, it cannot throw checked
     * exceptions.
     */
    public static interface Action
    {
        void invoke();
    }

    /**
     * 标题为ActionE的delegate，用于无返回值，无参数，会抛出异常的方法
     *
     */
    public static interface ActionE
    {
        void invoke() throws Exception;
    }

    /**
     * 标题为Action1的delegate，用于一个参数，无返回值的方法
     *
     */
    public static interface Action1<T1>
    {
        void invoke(T1 arg1);
    }

    /**
     * 标题为Action1E的delegate，用于一个参数，无返回值的方法，会抛出Exception的方法
     *
     */
    public static interface Action1E<T1>
    {
        void invoke(T1 arg1) throws Exception;
    }

    /**
     * 标题为Action2的delegate，用于两个参数，无返回值的方法
     *
     */
    public static interface Action2<T1, T2>
    {
        void invoke(T1 arg1, T2 arg2);
    }

    /**
     * 标题为Action3的delegate，用于三个参数，无返回值的方法
     *
     */
    public static interface Action3<T1, T2, T3>
    {
        void invoke(T1 arg1, T2 arg2, T3 arg3);
    }

    /**
     * 标题为Func的delegate,用于无参数和有返回值的方法
     *
     */
    public static interface Func<Tresult>
    {
        Tresult invoke();
    }

    /**
     * 标题为FuncE的delegate,用于无参数且有返回值的方法，并且该方法会抛出异常
     *
     */
    public static interface FuncE<Tresult>
    {
        Tresult invoke() throws Exception;
    }

    /**
     * 标题为Func1E的delegate,用于一个参数并且有返回值的方法，并且该方法会抛出异常
     *
     */
    public static interface Func1E<T1, Tresult>
    {
        Tresult invoke(T1 arg1) throws Exception;
    }

    /**
     * 标题为Func1的delegate,用于一个参数并且有返回值的方法
     */
    public static interface Func1<T1, Tresult>
    {
        Tresult invoke(T1 arg1);
    }

    /**
     * Two-argument function whose result type comes last, in the same order used by Func1 and
     * Func1E.
     */
    public static interface Func2<T1, T2, Tresult>
    {
        Tresult invoke(T1 arg1, T2 arg2);
    }
}
