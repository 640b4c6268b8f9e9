/*
 * Parses a vertex buffer blob into attribute layouts, entity descriptors and one float array, then
 * draws single entities from it with glDrawArrays. The data constructor runs initFromData through
 * the base constructor, and index moves past each value as it is read.
 */
package com.evvitro.games.lib.texture;

import android.opengl.GLES20;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.glutil.VertexAttribute;
import com.evvitro.games.lib.interop.NSData;

public class VertexEntities_1_0 extends VertexEntitiesProtocol
{
    
    /**
     * These fields are set by initFromData while the base constructor runs, so they must keep no
     * initializers; an initializer would run afterward and wipe the parsed values.
     */
    VertexArray vertexArray;
    VertexEntityDescriptor_1_0[] entityDescriptors;
    int entityCount;

    
    public VertexEntities_1_0() { super(); }
    public VertexEntities_1_0(NSData data, IntRef index)
    {
        super(data, index);
    }
    
    public VertexEntities_1_0 initFromData(NSData data, IntRef index)
    {
        int numVertexAttributes = data.getInt(index);
        VertexAttribute[] vertexAttributes = new VertexAttribute[numVertexAttributes];
        for (int i = 0; i < numVertexAttributes; i++)
        {
            // Java evaluates arguments left to right, so the four values are read from the data in
            // parameter order.
            VertexAttribute vertexAttribute = new VertexAttribute(data.getInt(index), VertexAttribute.GLKVertexAttribType.getFromData(data, index), data.getInt(index), data.getInt(index));
            vertexAttributes[i] = vertexAttribute;
        }
        
        entityCount = data.getInt(index);
        entityDescriptors = new VertexEntityDescriptor_1_0[entityCount];
        for (int i = 0; i < entityCount; i++)
        {
            VertexEntityDescriptor_1_0 descriptor = new VertexEntityDescriptor_1_0(data.getInt(index), data.getInt(index), data.getInt(index));
            entityDescriptors[i] = descriptor;
        }
        
        // the rest of the data is raw float vertex data
        int floatCount = (data.length() - index.value) / 4;
        float[] vdata = new float[floatCount];
        data.getBytes(vdata, index);
        vertexArray = new VertexArray(vdata, floatCount, numVertexAttributes, vertexAttributes, true);
        
        return this;
    }

    public void dealloc()
    {
    }
    
    public void drawEntity(int entityID)
    {
        vertexArray.bindArray();
        // entityID must lie in 0 to entityCount - 1.
        GLES20.glDrawArrays(entityDescriptors[entityID].type, entityDescriptors[entityID].start, entityDescriptors[entityID].length);
    }
}
