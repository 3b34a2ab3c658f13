/*
 * Stand-in for GeckoLib 4 (not served): names an animatable's geo model, texture and animation
 * files; loads the first two json files once and runs the animation controllers each frame.
 */
package software.bernie.geckolib.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.state.BoneSnapshot;

public abstract class GeoModel<T extends GeoAnimatable> {
    private static final Map<ResourceLocation, BakedGeoModel> MODELS = new HashMap<>();
    private static final Map<ResourceLocation, Set<String>> ANIMATIONS = new HashMap<>();

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    /**
     * Reads and bakes the model json the first time a location is asked for, then keeps it in a
     * static map for the life of the process; GeckoLib serves baked models from a cache it fills
     * on resource reload.
     */
    public BakedGeoModel getBakedModel(ResourceLocation location) {
        return MODELS.computeIfAbsent(location, GeoModel::bake);
    }

    // Resets the bones, runs every controller's handler and checks the animations it asked for exist.
    public void handleAnimations(T animatable, long instanceId, AnimationState<T> state) {
        // Bones are reset here, but no keyframe is applied afterwards, so every frame shows the
        // initial pose; GeckoLib moves the bones by the keyframes of the playing animations.
        getBakedModel(getModelResource(animatable)).topLevelBones().forEach(GeoModel::reset);
        Set<String> known = ANIMATIONS.computeIfAbsent(getAnimationResource(animatable),
                location -> read(location, "animation file").getAsJsonObject("animations").keySet());
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
        for (AnimationController<T> controller : manager.getAnimationControllers().values()) {
            controller.process(state);
            RawAnimation playing = controller.getCurrentRawAnimation();
            if (playing == null) continue;
            for (RawAnimation.Stage stage : playing.getAnimationStages()) {
                if (!known.contains(stage.animationName())) {
                    throw new IllegalStateException("Unable to find animation: " + stage.animationName());
                }
            }
        }
    }

    private static void reset(GeoBone bone) {
        BoneSnapshot initial = bone.getInitialSnapshot();
        bone.setRotX(initial.getRotX());
        bone.setRotY(initial.getRotY());
        bone.setRotZ(initial.getRotZ());
        bone.setPosX(initial.getOffsetX());
        bone.setPosY(initial.getOffsetY());
        bone.setPosZ(initial.getOffsetZ());
        bone.getChildBones().forEach(GeoModel::reset);
    }

    private static JsonObject read(ResourceLocation location, String what) {
        Resource file = ResourceManager.ASSETS.m_213713_(location)
                .orElseThrow(() -> new IllegalArgumentException("Unable to find " + what + ": " + location));
        try (Reader reader = new InputStreamReader(file.m_215507_(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException broken) {
            throw new UncheckedIOException(broken);
        }
    }

    private static BakedGeoModel bake(ResourceLocation location) {
        // Cube uv entries are not read, so baked cubes carry no texture coordinates; GeckoLib
        // bakes each cube into textured quads.
        JsonObject geometry = read(location, "model").getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
        Map<String, GeoBone> byName = new HashMap<>();
        List<GeoBone> top = new ArrayList<>();
        for (JsonElement element : geometry.getAsJsonArray("bones")) {
            JsonObject json = element.getAsJsonObject();
            GeoBone parent = json.has("parent") ? byName.get(json.get("parent").getAsString()) : null;
            Vec3 pivot = vec(json, "pivot");
            GeoBone bone = new GeoBone(json.get("name").getAsString(),
                    (float) -pivot.f_82479_, (float) pivot.f_82480_, (float) pivot.f_82481_);
            Vec3 rotation = vec(json, "rotation");
            bone.setRotX((float) -Math.toRadians(rotation.f_82479_));
            bone.setRotY((float) -Math.toRadians(rotation.f_82480_));
            bone.setRotZ((float) Math.toRadians(rotation.f_82481_));
            bone.saveInitialSnapshot();
            if (json.has("cubes")) {
                for (JsonElement cube : json.getAsJsonArray("cubes")) {
                    JsonObject c = cube.getAsJsonObject();
                    bone.getCubes().add(new GeoCube(vec(c, "origin"), vec(c, "size"),
                            c.has("pivot") ? vec(c, "pivot") : Vec3.f_82478_, vec(c, "rotation")));
                }
            }
            byName.put(bone.getName(), bone);
            if (parent == null) top.add(bone);
            else parent.getChildBones().add(bone);
        }
        return new BakedGeoModel(top);
    }

    private static Vec3 vec(JsonObject json, String key) {
        if (!json.has(key)) return Vec3.f_82478_;
        var values = json.getAsJsonArray(key);
        return new Vec3(values.get(0).getAsDouble(), values.get(1).getAsDouble(), values.get(2).getAsDouble());
    }
}
