/*
 * Base for nodes rendered as flat text or HTML. parse advances the reader until a type 1 token,
 * which yields null, or an opening type 3 token of kind 2, from which it returns a new Block.
 */
package com.valvonex.libndy;

public abstract class Node2 {
    public abstract String toFlatText();
    public abstract String toHtml();
    public abstract String appendHtml(final StringBuffer sb, final WrapState state);

    public static Block parse(MarkupReader mr) throws Exception {
        mr.next();
        while (true) {
            switch (mr.type) {
                case 1:
                    return null;
                case 3:
                    if (!mr.closing && mr.kind == 2)
                        return new Block(mr);
                    break;
            }
            mr.next();
        }
    }
}
