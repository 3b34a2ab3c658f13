/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the client options: the vanilla key
 * bindings and every one a mod registers, the camera type, the particle amount, hidden GUI.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

public class Options {
    public boolean f_92062_;
    public final KeyMapping f_92085_ = key("key.forward", 87);
    public final KeyMapping f_92086_ = key("key.left", 65);
    public final KeyMapping f_92087_ = key("key.back", 83);
    public final KeyMapping f_92088_ = key("key.right", 68);
    public final KeyMapping f_92089_ = key("key.jump", 32);
    public final KeyMapping f_92090_ = key("key.sneak", 340);
    public final KeyMapping f_92091_ = key("key.sprint", 341);
    public final KeyMapping f_92092_ = key("key.inventory", 69);
    public final KeyMapping f_92095_ = mouse("key.use", 1);
    public final KeyMapping f_92096_ = mouse("key.attack", 0);
    public final KeyMapping f_92097_ = mouse("key.pickItem", 2);
    public final KeyMapping f_92098_ = key("key.togglePerspective", 294);
    // Every key binding, the vanilla ones and those registered by mods.
    public final List<KeyMapping> keys = new ArrayList<>(List.of(f_92085_, f_92086_, f_92087_, f_92088_, f_92089_,
            f_92090_, f_92091_, f_92092_, f_92095_, f_92096_, f_92097_, f_92098_));
    public CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);

    private static KeyMapping key(String name, int code) { return new KeyMapping(name, code, "key.categories.movement"); }

    private static KeyMapping mouse(String name, int button) {
        return new KeyMapping(name, InputConstants.Type.MOUSE, button, "key.categories.gameplay");
    }

    /** getCameraType */
    public CameraType m_92176_() { return cameraType; }

    /** particles */
    public OptionInstance<ParticleStatus> m_231929_() { return particles; }

    // The binding with this name, or null.
    public KeyMapping find(String name) {
        for (KeyMapping k : keys) if (k.m_90860_().equals(name)) return k;
        return null;
    }
}
