/*
 * Abstract base for vertex entity sets: the data constructor parses through the subclass's
 * initFromData, and drawEntity draws one entity by ID.
 */
package com.evvitro.games.lib.texture;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.NSData;

public abstract class VertexEntitiesProtocol
{
    public VertexEntitiesProtocol(){};
    
    public VertexEntitiesProtocol(NSData data, IntRef index)
    {
        initFromData(data, index);
    }
    
    public abstract VertexEntities_1_0 initFromData(NSData data, IntRef index);
    public abstract void drawEntity(int entityID);
}
