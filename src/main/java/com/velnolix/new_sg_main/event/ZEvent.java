/*
 * A named event message that carries up to three fixed arguments in arg, arg1 and arg2, or an
 * argument array in args. Each constructor sets only the fields it takes and leaves the rest null.
 */
package com.velnolix.new_sg_main.event;

public class ZEvent {
    public String name;
    public Object arg,arg1,arg2;
    public Object args;

    public ZEvent(String pName){
        name=pName;
    }

    public ZEvent(String pName,Object pArg){
        name=pName;
        arg=pArg;
    }

    public ZEvent(String pName,Object pArg,Object pArg1){
        name=pName;
        arg=pArg;
        arg1=pArg1;
    }

    public ZEvent(String pName,Object pArg,Object pArg1,Object pArg2){
        name=pName;
        arg=pArg;
        arg1=pArg1;
        arg2=pArg2;
    }

    /**
     * Java picks this overload only when no fixed-arity constructor fits, such as with four or
     * more values after the name; those values go into args, not arg.
     */
    public ZEvent(String pName,Object... pArgs){
        name=pName;
        args=pArgs;
    }
}
