package com.evvitro.games.lib.texture;

/**
 * One drawable entity of VertexEntities_1_0: the glDrawArrays primitive type, first vertex and
 * vertex count.
 */
public class VertexEntityDescriptor_1_0
{
    public int type;
    public int start;
    public int length;

    public VertexEntityDescriptor_1_0(int type, int start, int length)
    {
        this.type = type;
        this.start = start;
        this.length = length;
    }
}
