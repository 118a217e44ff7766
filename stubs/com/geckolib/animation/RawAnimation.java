// Stand-in for GeckoLib's RawAnimation: a sequence of named animation stages.
package com.geckolib.animation;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Records each stage as a name plus once, loop or hold, which toString joins with " > ".
 */
public final class RawAnimation {
    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenPlay(String animation) {
        stages.add(new Stage(animation, "once"));
        return this;
    }

    public RawAnimation thenLoop(String animation) {
        stages.add(new Stage(animation, "loop"));
        return this;
    }

    public RawAnimation thenPlayAndHold(String animation) {
        stages.add(new Stage(animation, "hold"));
        return this;
    }

    @Override
    public String toString() {
        return stages.stream().map(stage -> stage.animation() + " (" + stage.loop() + ")").collect(Collectors.joining(" > "));
    }

    private record Stage(String animation, String loop) {
    }
}
