// Stand-in for Minecraft's MouseButtonEvent: a mouse click at GUI coordinates (button 0 = left).
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
