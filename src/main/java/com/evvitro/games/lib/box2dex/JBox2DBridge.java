/*
 * Each bridge owns one circle, polygon, edge and transform, overwrites them on every call and
 * returns them, so a result stays valid only until that bridge is called again; callers keep one
 * bridge per shape side so the two inputs never alias.
 */
package com.evvitro.games.lib.box2dex;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.ChainShape;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.EdgeShape;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.Shape;
import com.badlogic.gdx.physics.box2d.Transform;
import org.jbox2d.common.Vec2;

/**
 * Copies a gdx-box2d shape child and transform into reusable jbox2d ones, so that jbox2d's
 * Distance and Collision can run on them. A chain child is copied as its edge.
 */
class JBox2DBridge {

    private final org.jbox2d.collision.shapes.CircleShape circle = new org.jbox2d.collision.shapes.CircleShape();
    private final org.jbox2d.collision.shapes.PolygonShape polygon = new org.jbox2d.collision.shapes.PolygonShape();
    private final org.jbox2d.collision.shapes.EdgeShape edge = new org.jbox2d.collision.shapes.EdgeShape();
    /**
     * Preallocated up to jbox2d's polygon vertex limit so polygon copies allocate nothing.
     */
    private final Vec2[] vertices = new Vec2[org.jbox2d.common.Settings.maxPolygonVertices];
    private final org.jbox2d.common.Transform transform = new org.jbox2d.common.Transform();
    /**
     * Scratch vector the gdx vertex getters write into.
     */
    private final Vector2 v = new Vector2();

    JBox2DBridge() {
        for (int i = 0; i < vertices.length; i++) {
            vertices[i] = new Vec2();
        }
    }

    /** The jbox2d copy of child {@code index} of {@code s}; its child index is always 0. */
    org.jbox2d.collision.shapes.Shape shape(Shape s, int index) {
        switch (s.getType()) {
            case Circle: {
                CircleShape cs = (CircleShape) s;
                Vector2 p = cs.getPosition();
                circle.m_p.set(p.x, p.y);
                circle.m_radius = cs.getRadius();
                // Returns the member itself, not a copy.
                return circle;
            }
            case Polygon: {
                PolygonShape ps = (PolygonShape) s;
                int count = ps.getVertexCount();
                for (int i = 0; i < count; i++) {
                    ps.getVertex(i, v);
                    vertices[i].set(v.x, v.y);
                }
                // set reads only the first count slots, so slots left over from a larger earlier
                // polygon do not matter.
                polygon.set(vertices, count);
                polygon.m_radius = ps.getRadius();
                return polygon;
            }
            case Edge: {
                EdgeShape es = (EdgeShape) s;
                es.getVertex1(v);
                edge.m_vertex1.set(v.x, v.y);
                es.getVertex2(v);
                edge.m_vertex2.set(v.x, v.y);
                edge.m_radius = es.getRadius();
                return edge;
            }
            // Any other type is taken as a chain: child index picks vertices index and index + 1,
            // e.g. child 2 of a chain v0..v4 becomes the edge v2-v3.
            default: {
                ChainShape chain = (ChainShape) s;
                chain.getVertex(index, v);
                edge.m_vertex1.set(v.x, v.y);
                chain.getVertex(index + 1, v);
                edge.m_vertex2.set(v.x, v.y);
                edge.m_radius = chain.getRadius();
                return edge;
            }
        }
    }

    org.jbox2d.common.Transform transform(Transform xf) {
        // gdx stores rotation as cosine and sine in vals, which map straight onto jbox2d's
        // rotation, e.g. 90 degrees gives c = 0, s = 1.
        transform.p.set(xf.vals[Transform.POS_X], xf.vals[Transform.POS_Y]);
        transform.q.c = xf.vals[Transform.COS];
        transform.q.s = xf.vals[Transform.SIN];
        return transform;
    }
}
