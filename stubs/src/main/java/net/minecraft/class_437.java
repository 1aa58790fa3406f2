// Stand-in for Minecraft's Screen (intermediary class_437): here the title screen, which shows its title.
package net.minecraft;

public class class_437 {

    private final class_2561 title;

    public class_437(class_2561 title) {
        this.title = title;
    }

    /** render(context, mouseX, mouseY, delta). */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, context.method_51421(), 1000, 0xFF1D2A3A);
        context.method_27535(class_310.method_1551().field_1772, title, 12, 40, 0xFFFFFFFF);
    }
}
