// Stand-in for Minecraft's MatrixStack (intermediary class_4587): a stack of 2D transforms.
package net.minecraft;

import java.awt.geom.AffineTransform;
import java.util.ArrayDeque;
import java.util.Deque;

public class class_4587 {

    private final Deque<AffineTransform> stack = new ArrayDeque<>();

    public class_4587() {
        stack.push(new AffineTransform());
    }

    /** push(). */
    public void method_22903() {
        stack.push(new AffineTransform(stack.peek()));
    }

    /** translate(x, y, z); z is ignored in 2D. */
    public void method_46416(float x, float y, float z) {
        stack.peek().translate(x, y);
    }

    /** scale(x, y, z); z is ignored in 2D. */
    public void method_22905(float x, float y, float z) {
        stack.peek().scale(x, y);
    }

    /** pop(). */
    public void method_22909() {
        stack.pop();
    }

    /** The current transform. */
    public AffineTransform peek() {
        return stack.peek();
    }
}
