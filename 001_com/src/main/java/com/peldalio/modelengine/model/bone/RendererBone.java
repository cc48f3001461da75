/*
 * Bone drawn by a bone renderer from the entity handler that registers itself with the model's
 * renderer handler. It holds two tint colours, a normal one and a hurt one, and an integer colour
 * state that selects between them. Because it implements Renderer, the calibration check in its
 * base class always holds for it.
 */
package com.peldalio.modelengine.model.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.model.BlueprintBone;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.bone.Renderer;
import com.peldalio.modelengine.api.nms.entity.fake.BoneRenderer;

import org.bukkit.Color;
import org.jetbrains.annotations.NotNull;

public class RendererBone extends BasicBone implements Renderer {
    
    private static final Color whiteColor = Color.WHITE;
    /**
     * Default hurt tint; each instance may replace it through setHurt.
     */
    private static final Color hurtColor = Color.fromRGB(0xFF6666);
    
    protected final BoneRenderer renderer;
    protected final boolean isGhost;
    
    /**
     * 0 selects the white colour and 1 the hurt colour in the setters below; other values match
     * neither.
     */
    protected int colorState;
    
    protected Color white = whiteColor;
    protected Color hurt = hurtColor;
    
    public RendererBone(@NotNull ActiveModel model, @NotNull BlueprintBone bone) {
        super(model, bone);
        renderer = ModelEngineAPI.getEntityHandler().createBoneRenderer(this);
        
        model.getRendererHandler().registerSpecialBone(this);
        
        // Read from the blueprint once, at construction.
        this.isGhost = bone.check("ghost");
    }
    
    @Override
    public void spawn() {
        super.spawn();
        renderer.initialize();
        renderer.spawn();
    }
    
    @Override
    public void destroy() {
        // The renderer is despawned and the bone unregistered before the children are destroyed by
        // the base class.
        renderer.despawn();
        activeModel.getRendererHandler().unregisterSpecialBone(boneId);
        
        super.destroy();
    }
    
    @Override
    public void setWhite(Color color) {
        white = color;
        
        // A new colour is pushed to the renderer at once only when it is the one currently shown;
        // otherwise it is stored for later.
        if (this.colorState == 0) {
            renderer.setColor(color);
        }
    }
    
    @Override
    public void setHurt(Color color) {
        hurt = color;
        
        if (this.colorState == 1) {
            renderer.setColor(color);
        }
    }
    
    @Override
    public BoneRenderer getRenderer() {
        return renderer;
    }
    
    @Override
    public boolean isGhost() {
        return isGhost;
    }
    
    @Override
    public int getColorState() {
        return colorState;
    }
    
    @Override
    public void setColorState(int state) {
        // Only stores the state; it does not send a colour to the renderer.
        this.colorState = state;
    }
    
    @Override
    public Color getWhite() {
        return white;
    }
    
    @Override
    public Color getHurt() {
        return hurt;
    }
}
