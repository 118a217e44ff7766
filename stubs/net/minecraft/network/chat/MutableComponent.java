// Stand-in for Minecraft's MutableComponent: the component that literal and translatable build.
package net.minecraft.network.chat;

public class MutableComponent implements Component {
    private final ComponentContents contents;

    public MutableComponent(ComponentContents contents) {
        this.contents = contents;
    }

    @Override
    public ComponentContents getContents() {
        return contents;
    }
}
