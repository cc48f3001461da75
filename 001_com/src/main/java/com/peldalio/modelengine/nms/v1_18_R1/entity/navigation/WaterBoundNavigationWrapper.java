/*
 * Extends NavigationGuardian with the same two overrides. A fresh path is moved to its node
 * nearest a by squared distance and then passed to the parent. k() advances c through c.a() when a
 * box test based on a.cT() passes, or when a.b(...) and the direction check allow it.
 */
package com.peldalio.modelengine.nms.v1_18_R1.entity.navigation;

import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.ai.navigation.NavigationGuardian;
import net.minecraft.world.level.pathfinder.PathEntity;
import net.minecraft.world.phys.Vec3D;

import org.jetbrains.annotations.Nullable;

public class WaterBoundNavigationWrapper extends NavigationGuardian {

	public WaterBoundNavigationWrapper(EntityInsentient entityInsentient) {
		// Only the entity and its t_2 are used; with no source instance, no values are carried
		// over.
		super(entityInsentient, entityInsentient.t_2);
	}
	
	@Override
    public boolean a(@Nullable PathEntity pathentity, double speed) {
		
    	if (pathentity != null && !pathentity.a(c)) {
			
        	// Skip ahead to the path node closest to the entity
        	int n = pathentity.f();
        	// The starting distance is measured to the node returned by pathentity.a(a), before
        	// the loop looks at later indices.
        	double closestDistance = getNodeDistanceSquared(pathentity.a(a));
              
        	for (int j = n + 1; j < pathentity.e(); j++) {
        		
        		double dd = getNodeDistanceSquared(pathentity.a(a, j));
        		if (dd < closestDistance) {
        			
        			closestDistance = dd;
        			n = j;
        		}        		
        	}
        	pathentity.c(n);
        }
    	return super.a(pathentity, speed);
    }
    
    private double getNodeDistanceSquared(Vec3D vector) {
    	
    	double dx = vector.b - a.dc();
    	double dy = vector.c - a.de();
        double dz = vector.d - a.di();

        return dx * dx + dy * dy + dz * dz;
    }
    
    @Override
    protected void k() {
		
        Vec3D vector3d = b();
        // Below a cT() of 0.75, l shrinks as cT() grows: 0.2 gives 0.65 and 0.7 gives 0.4.
        l = a.cT() > 0.75F ? a.cT() / 2.0F : 0.75F - a.cT() / 2.0F;

        Vec3D nodePos = c.a(a);
        double dx = Math.abs(a.dc() - nodePos.b);
        double dy = Math.abs(a.de() - nodePos.c);
        double dz = Math.abs(a.di() - nodePos.d);
 
		boolean reached = dx < l && dz < l && dy < 1;
		
		if (reached || (a.b(c.h().l) && shouldTargetNextNodeInDirection(vector3d)))
			c.a();
		
		b(vector3d);
	}
    
    private boolean shouldTargetNextNodeInDirection(Vec3D vector3d) {
		
        if (c.f() + 1 >= c.e()) 
            return false;

        else {
        	
            Vec3D nodePos = c.a(a);
            
            // Returns false as soon as vector3d.a(nodePos, 2) fails, before either of the later
            // checks runs.
            if (!vector3d.a(nodePos, 2)) 
                return false;
            
            else if (a(vector3d, c.a(a))) 
                return true;
            
            else {
            	
                Vec3D vector3d2 = c.a(a, c.f() + 1);
                Vec3D vector3d3 = vector3d2.d(nodePos);
                Vec3D vector3d4 = vector3d.d(nodePos);
                // When neither earlier branch decides, the sign of b on the two d results settles
                // it; zero counts as false.
                return vector3d3.b(vector3d4) > 0;
            }
        }
    }
}
