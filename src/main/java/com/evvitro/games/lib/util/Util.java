/*
 * Static helpers for the game library. They cover epsilon-tolerant comparisons and random values
 * drawn from P generators. They also do arithmetic on FloatPoint, FloatPoint3D, FloatPoint4D,
 * FloatSize, FloatRect and FloatColor values, with variants that fill a caller-supplied object,
 * construct a new one, or obtain one from a P pool. Further helpers give easing curves over a 0..1
 * parameter, angle wrapping, point-on-segment and point-on-polygon tests, number and duration
 * text, one-time flags kept in NSUserDefaults (optionally mirrored to NSUbiquitousKeyValueStore),
 * and Deflater/Inflater byte compression. Shared state includes the public epsilon and math
 * constants, the shared zero and color instances, the deadFixtures list reused by destroyFixtures,
 * and a sine table that initSineTable must fill before sinp or cosp return anything but 0.
 */
package com.evvitro.games.lib.util;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.interop.A;
import com.evvitro.games.lib.interop.CGPoint;
import com.evvitro.games.lib.interop.CGRect;
import com.evvitro.games.lib.interop.CGSize;
import com.evvitro.games.lib.interop.FixedPoint;
import com.evvitro.games.lib.interop.FixedRect;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableString;
import com.evvitro.games.lib.interop.NSString;
import com.evvitro.games.lib.interop.NSUbiquitousKeyValueStore;
import com.evvitro.games.lib.interop.NSUserDefaults;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class Util {
    /**
     * The band is floatEpsilon (1e-4). The strict GT/LT forms need the value beyond the band, and
     * the GTEq/LTEq forms also accept values inside it: isGTZeroF(0.00005f) is false, while
     * isGTEqZeroF(-0.00005f) is true.
     */
    public static boolean isZeroF(float a)
    {
        return M.fabsf(a)<floatEpsilon;
    }
    public static boolean isGTZeroF(float a)
    {
        return a>=floatEpsilon;
    }
    public static boolean isGTEqZeroF(float a)
    {
        return a>=-floatEpsilon;
    }
    public static boolean isLTZeroF(float a)
    {
        return a<=-floatEpsilon;
    }
    public static boolean isLTEqZeroF(float a)
    {
        return a<=floatEpsilon;
    }
    /**
     * The double forms follow the same band rules as the float ones, using doubleEpsilon (1e-12).
     */
    public static boolean isZero(double a)
    {
        return M.fabs(a)<doubleEpsilon;
    }
    public static boolean isGTZero(double a)
    {
        return a>=doubleEpsilon;
    }
    public static boolean isGTEqZero(double a)
    {
        return a>=-doubleEpsilon;
    }
    public static boolean isLTZero(double a)
    {
        return a<=-doubleEpsilon;
    }
    public static boolean isLTEqZero(double a)
    {
        return a<=doubleEpsilon;
    }

    /**
     * The low bit of M.rnd.nextInt() is 0 or 1, and *2-1 turns that into -1 or +1.
     */
    public static int randomSign() {
        return (M.rnd.nextInt()&1)*2-1;
    }

    public static float randomFloat() {
        return P.RndAbsFloat.next();
    }

    /**
     * Divides the same P.RndAbsFloat draw that randomFloat returns by 4294967296 (2^32).
     */
    public static float randomFloatOpen() {
        return P.RndAbsFloat.next()/4294967296.0f;
    }

    public static float randomSignedFloat() {
        return P.RndFloat.next();
    }

    /**
     * An even draw from P.RndAbsInt gives -1, and an odd non-negative draw gives +1.
     */
    public static float randomFloatSign() {
        return (float)(P.RndAbsInt.next()%2*2-1);
    }

    public static double randomDouble() {
        return P.RndAbsDouble.next();
    }

    public static double randomSignedDouble() {
        return P.RndDouble.next();
    }

    public static double randomDoubleSign() {
        return (double)(P.RndAbsInt.next()%2*2-1);
    }

    /**
     * Bounds may come in either order, and a value up to floatEpsilon outside either bound still
     * counts: inRangeEpsF(1.00005f, 0f, 1f) is true.
     */
    public static boolean inRangeEpsF(float a, float l, float r) {
        if (l<r) {
            return isLTEqZeroF(l-a) && isLTEqZeroF(a-r);
        } else {
            return isLTEqZeroF(r-a) && isLTEqZeroF(a-l);
        }
    }

    public static boolean inRangeEps(double a, double l, double r) {
        if (l<r) {
            return isLTEqZero(l-a) && isLTEqZero(a-r);
        } else {
            return isLTEqZero(r-a) && isLTEqZero(a-l);
        }
    }

    /**
     * The int differences are widened to double, and with a 1e-12 band this becomes an exact
     * inclusive check in either bound order.
     */
    public static boolean inRangeEps(int a, int l, int r) {
        if (l<r) {
            return isLTEqZero(l-a) && isLTEqZero(a-r);
        } else {
            return isLTEqZero(r-a) && isLTEqZero(a-l);
        }
    }

    /**
     * Fills the caller's point and returns it, whereas FloatPointMakeNew obtains its point from
     * P.floatPointPWP.
     */
    public static FloatPoint FloatPointMake(FloatPoint p, float x, float y) {
        return p.set(x, y);
    }
    public static FloatPoint FloatPointMakeNew(float x, float y) {
        return P.floatPointPWP.next(x, y);
    }

    //New normalized point
    public static FloatPoint FloatPointMakeNormalNew(float x, float y) {
        // Divides by the M.hypotf length, so (3,4) becomes (0.6,0.8). The a>0 guard leaves a zero
        // vector as (0,0) instead of dividing by zero.
        FloatPoint p = new FloatPoint(x, y);
        float a = M.hypotf(x, y);
        if (a>0) {
            p.x/=a;
            p.y/=a;
        }
        return p;
    }
    public static FloatPoint FloatPointMakeNormal(FloatPoint p, float x, float y) {
        // p is set before the length is taken, so a zero input still leaves p at (0,0) rather than
        // its old contents.
        p.set(x, y);
        float a = M.hypotf(x, y);
        if (a>0) {
            p.x/=a;
            p.y/=a;
        }
        return p;
    }
    public static FloatPoint FloatPointMakePolar(float r, float t) {
        // r is the radius and t the angle in radians, with t=0 pointing along +x.
        return new FloatPoint(M.cosf(t)*r, M.sinf(t)*r);
    }
    public static FloatPoint FloatPointMakePolarNormal(FloatPoint p, float t) {
        return p.set(M.cosf(t),M.sinf(t));
    }
    public static FloatPoint FloatPointMakePolarCentered(FloatPoint p, FloatPoint c, float r, float t) {
        // c's fields are read before set runs, so c may be the same object as p.
        return p.set(c.x+M.cosf(t)*r, c.y+M.sinf(t)*r);
    }
    public static FloatPoint FloatPointMakeCartesianFromPolar(FloatPoint fp)
    {
        // The input holds polar form, with x as the radius and y as the angle. This is the reverse
        // of FloatPointMakePolarFromCartesian.
        return new FloatPoint(fp.x*M.cosf(fp.y), fp.x*M.sinf(fp.y));
    }
    public static float FloatPointAngleDiff(FloatPoint p1, FloatPoint p2)
    {
        // The difference of the two atan2 angles is wrapped into [-pi, pi). Example: p1 at angle 3
        // and p2 at angle -3 give -6, which is below -pi, so 2pi is added for about 0.283.
        float a2 = M.atan2f(p2.y, p2.x);
        float a1 = M.atan2f(p1.y, p1.x);
        float dif = a2-a1;
        if (dif>=3.1415927f)
        {
            dif-=M_PI_M_2;
        }
        else
        {
            if (dif<-3.1415927f)
            {
                dif+=M_PI_M_2;
            }
        }
        return dif;
    }
    public static FloatPoint FloatPointMakePolarFromCartesian(FloatPoint out, FloatPoint fp)
    {
        // The radius goes into x and the angle into y. Negative atan2 results get 2pi added so the
        // angle lies in [0, 2pi): (0,-1) gives (1, about 4.712).
        FloatPoint p = out.set(M.hypotf(fp.x, fp.y), M.atan2f(fp.y, fp.x));
        if (p.y<0.0f)
        {
            p.y+=M_PI_M_2;
        }
        return p;
    }

    /**
     * Exact float equality, with no epsilon band; the other EqualTo helpers in this file compare
     * the same way.
     */
    public static boolean FloatPointEqualToPoint(FloatPoint p1, FloatPoint p2) {
        return p1.x==p2.x && p1.y==p2.y;
    }

    public static FloatPoint FloatPointOffset(FloatPoint p, FloatPoint v, float dx, float dy) {
        return p.set(v.x+dx, v.y+dy);
    }

    public static FloatPoint FloatPointAddNew(FloatPoint p1, FloatPoint p2) {
        return new FloatPoint(p1.x + p2.x, p1.y + p2.y);
    }

    public static FloatPoint FloatPointSubNew(FloatPoint p1, FloatPoint p2) {
        return new FloatPoint(p1.x - p2.x, p1.y - p2.y);
    }

    /**
     * Subtracts v from p in place; the three-argument overload below writes v1 - v2 into p
     * instead.
     */
    public static FloatPoint FloatPointSubSelf(FloatPoint p, FloatPoint v) {
        return p.set(p.x - v.x, p.y - v.y);
    }

    public static FloatPoint FloatPointSubSelf(FloatPoint p, FloatPoint v1, FloatPoint v2) {
        return p.set(v1.x - v2.x, v1.y - v2.y);
    }

    public static FloatPoint FloatPointMul(FloatPoint p, FloatPoint v, float x) {
        p.set(v.x*x, v.y*x);
        return p;
    }

    public static FloatPoint FloatPointMulSelf(FloatPoint p, float x) {
        p.set(p.x*x, p.y*x);
        return p;
    }

    /**
     * The 3D and 4D helpers share one naming scheme: New allocates, Self changes its first
     * argument, and the plain forms write into the r or out argument.
     */
    public static FloatPoint3D FloatPoint3DMake(float x, float y, float z) {
        return new FloatPoint3D(x, y, z);
    }
    public static FloatPoint3D FloatPoint3DMakeFrom2D(FloatPoint fp, float z) {
        return new FloatPoint3D(fp.x, fp.y, z);
    }
    public static boolean FloatPoint3DEqualTo(FloatPoint3D v1, FloatPoint3D v2) {
        return v1.x==v2.x && v1.y==v2.y && v1.z==v2.z;
    }

    public static FloatPoint3D FloatPoint3DAddNew(FloatPoint3D p1, FloatPoint3D p2) {
        return new FloatPoint3D(p1.x + p2.x, p1.y + p2.y, p1.z + p2.z);
    }

    public static FloatPoint3D FloatPoint3DSubNew(FloatPoint3D p1, FloatPoint3D p2) {
        return new FloatPoint3D(p1.x - p2.x, p1.y - p2.y, p1.z - p2.z);
    }

    public static FloatPoint3D FloatPoint3DSubSelf(FloatPoint3D p, FloatPoint3D v) {
        return p.set(p.x - v.x, p.y - v.y, p.z - v.z);
    }

    public static FloatPoint3D FloatPoint3DSub(FloatPoint3D r, FloatPoint3D p1, FloatPoint3D p2) {
        return r.set(p1.x - p2.x, p1.y - p2.y, p1.z - p2.z);
    }

    public static FloatPoint3D FloatPoint3DMulNew(FloatPoint3D p, float x) {
        return new FloatPoint3D(p.x*x, p.y*x, p.z*x);
    }

    public static FloatPoint3D FloatPoint3DMulSelf(FloatPoint3D p, float x) {
        return p.set(p.x*x, p.y*x, p.z*x);
    }

    public static FloatPoint3D FloatPoint3DMul(FloatPoint3D r, FloatPoint3D p, float x) {
        return r.set(p.x*x, p.y*x, p.z*x);
    }

    public static FloatPoint4D FloatPoint4DMake(FloatPoint4D r, float x, float y, float z, float w)
    {
        return r.set(x, y, z, w);
    }
    public static FloatPoint4D FloatPoint4DMakeFrom2D(FloatPoint4D r, FloatPoint fp, float z, float w)
    {
        return r.set(fp.x, fp.y, z, w);
    }
    public static boolean FloatPoint4DEqualTo(FloatPoint4D v1, FloatPoint4D v2) {
        return v1.x==v2.x && v1.y==v2.y && v1.z==v2.z && v1.w==v2.w;
    }

    public static FloatPoint4D FloatPoint4DAddNew(FloatPoint4D p1, FloatPoint4D p2) {
        return new FloatPoint4D(p1.x + p2.x, p1.y + p2.y, p1.z + p2.z, p1.w + p2.w);
    }

    public static FloatPoint4D FloatPoint4DAddSelf(FloatPoint4D p, FloatPoint4D v) {
        return p.set(p.x + v.x, p.y + v.y, p.z + v.z, p.w + v.w);
    }

    public static FloatPoint4D FloatPoint4DAdd(FloatPoint4D r, FloatPoint4D p1, FloatPoint4D p2) {
        return r.set(p1.x + p2.x, p1.y + p2.y, p1.z + p2.z, p1.w + p2.w);
    }

    public static FloatPoint4D FloatPoint4DMulNew(FloatPoint4D p, float x) {
        return new FloatPoint4D(p.x*x, p.y*x, p.z*x, p.w*x);
    }

    public static FloatPoint4D FloatPoint4DMulSelf(FloatPoint4D p, float x) {
        return p.set(p.x*x, p.y*x, p.z*x, p.w*x);
    }

    public static FloatPoint4D FloatPoint4DMul(FloatPoint4D r, FloatPoint4D p, float x) {
        return r.set(p.x*x, p.y*x, p.z*x, p.w*x);
    }

    public static FloatSize FloatSizeMake(FloatSize s, float w, float h) {
        s.set(w, h);
        return s;
    }

    public static boolean FloatSizeEqualToSize(FloatSize s1, FloatSize s2) {
        return s1.width==s2.width && s1.height==s2.height;
    }

    public static boolean FloatRectEqualTo(FloatRect r1, FloatRect r2) {
        return r1.origin.x == r2.origin.x && r1.origin.y == r2.origin.y && r1.size.width == r2.size.width && r1.size.height == r2.size.height;
    }

    public static FloatPoint FloatRectCenterNew(FloatRect r) {
        return new FloatPoint(r.origin.x+r.size.width*0.5f, r.origin.y+r.size.height*0.5f);
    }

    public static FloatRect FloatRectMake(FloatRect r, float x, float y, float w, float h) {
        r.set(x, y, w, h);
        return r;
    }
    public static FloatRect FloatRectMakeNew(float x, float y, float w, float h) {
        return P.floatRectPWP.next(x, y, w, h);
    }

    /**
     * Moves r in place and leaves its size unchanged.
     */
    public static FloatRect FloatRectOffset(FloatRect r, float x, float y) {
        r.origin.x+=x;
        r.origin.y+=y;
        return r;
    }
    public static FloatRect FloatRectOffsetPoint(FloatRect r, FloatPoint p) {
        // Leaves r unchanged and returns a rect from P.floatRectPWP that is shifted by p.
        return P.floatRectPWP.next(r.origin.x + p.x, r.origin.y + p.y, r.size.width, r.size.height);
    }

    public static FloatRect FloatRectMake(NSData s, IntRef p) {
        // Java evaluates the four getFloat calls left to right, so they are consumed in the order
        // x, y, width, height.
        return P.floatRectPWP.next(s.getFloat(p), s.getFloat(p), s.getFloat(p), s.getFloat(p));
    }

    public static FloatRect FloatRectScaleNew(FloatRect r, float x) {
        // Origin is scaled as well as size, so scaling is about (0,0): (10,10,4,4) by 2 gives
        // (20,20,8,8).
        return P.floatRectPWP.next(r.origin.x*x, r.origin.y*x, r.size.width*x, r.size.height*x);
    }

    public static FloatRect FloatRectFreeScaleNew(FloatRect r, float sx, float sy) {
        return P.floatRectPWP.next(r.origin.x *sx, r.origin.y*sy, r.size.width*sx, r.size.height*sy);
    }

    public static FloatRect FloatRectInset(FloatRect r, float dx, float dy) {
        // Shrinks r in place on both sides of each axis, and negative values grow it. Example:
        // (0,0,10,10) inset by 1 and 2 becomes (1,2,8,6).
        r.origin.x+=dx;
        r.origin.y+=dy;
        r.size.width-=dx*2.0f;
        r.size.height-=dy*2.0f;
        return r;
    }

    public static boolean FloatRectContainsPoint(FloatRect r, FloatPoint p) {
        // Half-open test: points on the left and top edges are inside, points on the right and
        // bottom edges are not.
        return r.origin.x<=p.x && r.origin.y<=p.y && p.x<r.origin.x+r.size.width && p.y<r.origin.y+r.size.height;
    }

    public static boolean FloatRectContainsRect(FloatRect r1, FloatRect r2) {
        // Edges are inclusive, so any rect contains itself.
        return r1.origin.x<=r2.origin.x && r1.origin.y<=r2.origin.y && r2.origin.x+r2.size.width<=r1.origin.x+r1.size.width && r2.origin.y+r2.size.height<=r1.origin.y+r1.size.height;
    }
    public static void FloatRectIncludePoint(FloatRect r, FloatPoint p) {
        // Grows r in place just enough to cover p. Growth on the left or top moves the origin and
        // adds to the size so the far edge stays put. Example: (0,0,2,2) with p (-1,3) becomes
        // (-1,0,3,3).
        if (p.x<r.origin.x)
        {
            r.size.width+=r.origin.x-p.x;
            r.origin.x=p.x;
        }
        if (p.y<r.origin.y)
        {
            r.size.height+=r.origin.y-p.y;
            r.origin.y=p.y;
        }
        if (p.x>r.origin.x+r.size.width)
        {
            r.size.width=p.x-r.origin.x;
        }
        if (p.y>r.origin.y+r.size.height)
        {
            r.size.height=p.y-r.origin.y;
        }
    }
    public static boolean FloatRectIntersectsRect(FloatRect r1, FloatRect r2) {
        // Compares the overlap on each axis with >=, so rects that share only an edge or a corner
        // count as intersecting.
        return M.MIN(r1.origin.x+r1.size.width,r2.origin.x+r2.size.width)>=M.MAX(r1.origin.x,r2.origin.x) && M.MIN(r1.origin.y+r1.size.height,r2.origin.y+r2.size.height)>=M.MAX(r1.origin.y,r2.origin.y);
    }
    public static FloatRect FloatRectUnionNew(FloatRect r1, FloatRect r2) {
        // The rect first holds the right and bottom edges in its size slots, then the origin is
        // subtracted to turn them into width and height. Example: (0,0,2,2) and (1,1,3,3) give
        // edges 4 and 4, so (0,0,4,4).
        FloatRect r=P.floatRectPWP.next(M.MIN(r1.origin.x,r2.origin.x),M.MIN(r1.origin.y,r2.origin.y),M.MAX(r1.origin.x+r1.size.width,r2.origin.x+r2.size.width),M.MAX(r1.origin.y+r1.size.height,r2.origin.y+r2.size.height));
        r.size.width-=r.origin.x;
        r.size.height-=r.origin.y;
        return r;
    }

    public static FloatRect FloatRectCenterScaleNew(FloatRect r, float x)
    {
        // Scales the size by x about the center of r: (0,0,10,10) with x=0.5 gives (2.5,2.5,5,5).
        return P.floatRectPWP.next(r.origin.x+r.size.width*(1.0f-x)*0.5f, r.origin.y+r.size.height*(1.0f-x)*0.5f, r.size.width*x, r.size.height*x);
    }

    public static FloatRect FloatRectCenterScale(FloatRect dst, FloatRect r, float x)
    {
        return dst.set(r.origin.x+r.size.width*(1.0f-x)*0.5f, r.origin.y+r.size.height*(1.0f-x)*0.5f, r.size.width*x, r.size.height*x);
    }

    public static FloatPoint FloatPointFromCGPoint(FloatPoint out, CGPoint in) {
        out.set(in.x, in.y);
        return out;
    }
    public static CGPoint CGPointFromFloatPointNew(FloatPoint in) {
        return new CGPoint(in.x, in.y);
    }

    public static FloatSize FloatSizeFromCGSize(CGSize s) {
        return new FloatSize(s.width, s.height);
    }
    public static CGSize CGSizeFromFloatSize(FloatSize s) {
        return new CGSize(s.width, s.height);
    }
    public static FloatRect FloatRectFromCGRect(CGRect r) {
        return P.floatRectPWP.next(r.origin.x, r.origin.y, r.size.width, r.size.height);
    }
    public static CGRect CGRectFromFloatRect(FloatRect r) {
        return new CGRect(r.origin.x, r.origin.y, r.size.width, r.size.height);
    }
    public static FixedPoint FixedPointMake(FixedPoint out, float x, float y) {
        // The (int) casts truncate toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
        return FixedPointMake(out, (int)x, (int) y);
    }

    public static CGRect CGRectAlignInView(float x, float y, float w, float h, Util.HorzAlignment horzAlign, Util.VertAlignment vertAlign, CGSize viewSize)
    {
        // x and y are offsets from an anchor picked by the alignments. Left and top add nothing,
        // center adds half the view dimension, and right and bottom add the full dimension.
        CGRect result=new CGRect(x,y,w,h);
        if (horzAlign ==HorzAlignment.haCenter)
        {
            result.origin.x+=viewSize.width*0.5f;
        }
        else if (horzAlign ==HorzAlignment.haRight)
        {
            result.origin.x+=viewSize.width;
        }
        if (vertAlign ==VertAlignment.vaCenter)
        {
            result.origin.y+=viewSize.height*0.5f;
        }
        else if (vertAlign ==VertAlignment.vaBottom)
        {
            result.origin.y+=viewSize.height;
        }
        // A negative width or height is taken relative to the view, so w=-10 in a 320-wide view
        // becomes 310.
        if(result.size.width<0)
        {
            result.size.width+=viewSize.width;
        }
        if(result.size.height<0)
        {
            result.size.height+=viewSize.height;
        }
        // Each field is multiplied by 100, passed through M.roundf and divided by 100, which keeps
        // at most two decimals.
        result.origin.x=M.roundf(result.origin.x*100.0f)/100.0f;
        result.origin.y=M.roundf(result.origin.y*100.0f)/100.0f;
        result.size.width=M.roundf(result.size.width*100.0f)/100.0f;
        result.size.height=M.roundf(result.size.height*100.0f)/100.0f;
        return result;
    }

    public static ByteColor ByteColorMake(byte r, byte g, byte b, byte a)
    {
        // The arguments reach the ByteColor constructor in reverse order, alpha first and red
        // last.
        return new ByteColor(a , b, g, r);
    }

    // Shared Objects
    public static final FloatColor _opaqueBlack=P.floatColorPWP.next(1.0f,0.0f,0.0f,0.0f);
    /**
     * Color arguments are given alpha first, then red, green and blue, as in FloatColorMakeNew. So
     * _opaqueBlack is alpha 1 with zero color, and _transparentWhite is alpha 0 with full color.
     */
    public static final FloatColor _opaqueWhite=P.floatColorPWP.next(1.0f,1.0f,1.0f,1.0f);
    public static final FloatColor _transparentBlack=P.floatColorPWP.next(0.0f,0.0f,0.0f,0.0f);
    public static final FloatColor _transparentWhite=P.floatColorPWP.next(0.0f,1.0f,1.0f,1.0f);
    /**
     * These are final references, but their fields can still change. The copy helpers below hand
     * out copies so that editing a result leaves the shared values intact.
     */
    public static final FloatPoint _FloatPointZero=P.floatPointPWP.next(0.0f,0.0f);
    public static final FloatPoint3D _FloatPoint3DZero=new FloatPoint3D(0.0f, 0.0f, 0.0f);
    public static final FloatPoint4D _FloatPoint4DZero=new FloatPoint4D(0.0f, 0.0f, 0.0f, 0.0f);
    public static final FloatSize _FloatSizeZero=new FloatSize(0.0f,0.0f);
    public static final FloatRect _FloatRectZero=P.floatRectPWP.next(0.0f,0.0f,0.0f,0.0f);

    // New Objects
    public static FloatColor opaqueBlackNew() { return _opaqueBlack.cpy(); }
    /**
     * cpy gives a separate object, while the Pool variants use cpyPool instead.
     */
    public static FloatColor opaqueWhiteNew() { return _opaqueWhite.cpy(); }
    public static FloatColor transparentBlackNew() { return _transparentBlack.cpy(); }
    public static FloatColor transparentWhiteNew() { return _transparentWhite.cpy(); }
    public static FloatColor opaqueBlackPool() { return _opaqueBlack.cpyPool(); }
    public static FloatColor opaqueWhitePool() { return _opaqueWhite.cpyPool(); }
    public static FloatColor transparentBlackPool() { return _transparentBlack.cpyPool(); }
    public static FloatColor transparentWhitePool() { return _transparentWhite.cpyPool(); }

    /**
     * Channel order is alpha, red, green, blue; the gray forms copy b into all three color
     * channels.
     */
    public static FloatColor FloatColorMake(FloatColor c, float a, float r, float g, float b) { c.set(a, r, g, b); return c; }
    public static FloatColor FloatColorMakeNew(float a, float r, float g, float b) { return P.floatColorPWP.next(a, r, g, b); }
    public static FloatColor FloatColorMakeGrayNew(float a, float b) { return P.floatColorPWP.next(a, b, b, b); }
    public static FloatColor FloatColorMakeGray(FloatColor c, float a, float b) { c.set(a, b, b, b); return c; }
    public static FloatColor FloatColorLerp(FloatColor res, FloatColor color1, FloatColor color2, float t)
    {
        // Blends each channel linearly: t=0 gives color1 and t=1 gives color2. Nothing clamps t,
        // so values outside 0..1 extrapolate.
        return res.set(color1.alpha+(color2.alpha-color1.alpha)*t,
                color1.red+(color2.red-color1.red)*t,
                color1.green+(color2.green-color1.green)*t,
                color1.blue+(color2.blue-color1.blue)*t);
    }
    public static FloatColor FloatColorFade(FloatColor res, FloatColor color, float f)
    {
        // Alpha is scaled along with the color, so f=0.5 also halves opacity.
        res.set(color.alpha*f, color.red*f, color.green*f, color.blue*f);
        return res;
    }
    public static FloatColor FloatColorFadeSelf(FloatColor res, float f)
    {
        res.alpha*=f;
        res.red*=f;
        res.green*=f;
        res.blue*=f;
        return res;
    }
    public static FloatColor FloatColorMulScalarNew(FloatColor color, float b, Util.ColorMixType type)
    {
        // Red, green and blue are always color times b, and only alpha depends on the mix type.
        // cmZero gives 0, cmOne gives 1, cmKeep keeps the source alpha, cmReplace uses b itself
        // and cmMix gives alpha times b. Example: alpha 0.8 with b=0.5 gives 0.4 under cmMix and
        // 0.5 under cmReplace.
        FloatColor res=new FloatColor(0.0f, 0.0f, 0.0f, 0.0f);
        switch (type)
        {
            case cmZero:
                res.alpha=0.0f;
                break;
            case cmOne:
                res.alpha=1.0f;
                break;
            case cmKeep:
                res.alpha=color.alpha;
                break;
            case cmReplace:
                res.alpha=b;
                break;
            default:
                res.alpha=color.alpha*b;
                break;
        }
        res.red=color.red*b;
        res.green=color.green*b;
        res.blue=color.blue*b;
        return res;
    }
    public static FloatColor FloatColorMulScalar(FloatColor result, FloatColor color1, FloatColor color2, float b, Util.ColorMixType type)
    {
        // Applies the same alpha rules as FloatColorMulScalarNew, with every channel of the result
        // taken from color2 and b.
        FloatColor res=result.set(color1);
        switch (type)
        {
            case cmZero:
                res.alpha=0.0f;
                break;
            case cmOne:
                res.alpha=1.0f;
                break;
            case cmKeep:
                res.alpha=color2.alpha;
                break;
            case cmReplace:
                res.alpha=b;
                break;
            default:
                res.alpha=color2.alpha*b;
                break;
        }
        res.red=color2.red*b;
        res.green=color2.green*b;
        res.blue=color2.blue*b;
        return res;
    }
    public static FloatColor FloatColorMulScalar(FloatColor color, FloatColor color2, float b, Util.ColorMixType type)
    {
        // Writes the result into color itself, reading color2 under the same rules.
        FloatColor res=color;
        switch (type)
        {
            case cmZero:
                res.alpha=0.0f;
                break;
            case cmOne:
                res.alpha=1.0f;
                break;
            case cmKeep:
                res.alpha=color2.alpha;
                break;
            case cmReplace:
                res.alpha=b;
                break;
            default:
                res.alpha=color2.alpha*b;
                break;
        }
        res.red=color2.red*b;
        res.green=color2.green*b;
        res.blue=color2.blue*b;
        return res;
    }
    public static FloatColor FloatColorMulSelf(FloatColor r, FloatColor src, Util.ColorMixType t) {
        // FloatColorMul zeroes ret before it reads c1, so passing r as c1 would read zeros. The
        // cpy snapshot keeps r's old channels as the first factor.
        return FloatColorMul(r, r.cpy(), src, t);
    }
    public static FloatColor FloatColorMul(FloatColor ret, FloatColor c1, FloatColor c2, Util.ColorMixType type)
    {
        // The result is cleared first, so ret must not be the same object as c1 or c2. Color
        // channels are multiplied, and alpha is c1's under cmKeep, c2's under cmReplace, and the
        // product under cmMix.
        FloatColor res=ret.set(0.0f, 0.0f, 0.0f, 0.0f);
        switch (type)
        {
            case cmZero:
                res.alpha=0.0f;
                break;
            case cmOne:
                res.alpha=1.0f;
                break;
            case cmKeep:
                res.alpha=c1.alpha;
                break;
            case cmReplace:
                res.alpha=c2.alpha;
                break;
            default:
                res.alpha=c1.alpha*c2.alpha;
                break;
        }
        res.red=c1.red*c2.red;
        res.green=c1.green*c2.green;
        res.blue=c1.blue*c2.blue;
        return res;
    }
    public static FloatColor FloatColorMix(FloatColor ret, FloatColor c1, FloatColor c2, float t, Util.ColorMixType type)
    {
        // Also cleared first, so ret must differ from c1 and c2. Color channels are c1*(1-t)+c2*t,
        // and alpha blends the same way only under cmMix.
        FloatColor res=ret.set(0.0f, 0.0f, 0.0f, 0.0f);
        switch (type)
        {
            case cmZero:
                res.alpha=0.0f;
                break;
            case cmOne:
                res.alpha=1.0f;
                break;
            case cmKeep:
                res.alpha=c1.alpha;
                break;
            case cmReplace:
                res.alpha=c2.alpha;
                break;
            default:
                res.alpha=c1.alpha*(1.0f-t)+c2.alpha*t;
                break;
        }
        res.red=c1.red*(1.0f-t)+c2.red*t;
        res.green=c1.green*(1.0f-t)+c2.green*t;
        res.blue=c1.blue*(1.0f-t)+c2.blue*t;
        return res;
    }

    public static FloatColor FloatColorTint(FloatColor src, float t)
    {
        // Builds a new color with the same alpha and red, green and blue scaled by t.
        return new FloatColor(src.alpha, src.red*t, src.green*t, src.blue*t);
    }

    public static float normalizedDotProduct(float x1, float y1, float x2, float y2)
    {
        // Both vectors are normalized first, so the result is the cosine of the angle between
        // them. Example: (1,0) and (0,5) give 0, and a zero vector stays (0,0) and also gives 0.
        FloatPoint r1=FloatPointMakeNormal(P.FP.next(), x1, y1);
        FloatPoint r2=FloatPointMakeNormal(P.FP.next(), x2, y2);
        return (r1.x*r2.x+r1.y*r2.y);
    }

    // Shared Objects
    public static FloatPoint FloatPointZeroPool() { return P.FP.next(0.0f, 0.0f); }

    // New Objects
    public static FloatPoint FloatPointZeroNew() { return _FloatPointZero.copy(); }
    /**
     * Copies the zero values into p and returns it.
     */
    public static FloatPoint FloatPointZero(FloatPoint p) { return p.set(_FloatPointZero); }

    public static FloatPoint3D FloatPoint3DZero() { return _FloatPoint3DZero.copy(); }
    public static FloatPoint4D FloatPoint4DZero() { return _FloatPoint4DZero.copy(); }

    public static FloatSize FloatSizeZero() { return _FloatSizeZero.copy(); }


    public static FloatRect FloatRectZero() { return _FloatRectZero.copy(); }
    public static int sign(int x)
    {
        return A.BtoI(x>0)-A.BtoI(x<0);
    }
    public static int signf(float x)
    {
        return A.BtoI(x>0.0f)-A.BtoI(x<0.0f);
    }

    /**
     * One static scratch list is shared by all calls and cleared at the start of each, so
     * destroyFixtures must not run re-entrantly.
     */
    public static ArrayList<Fixture> deadFixtures=new ArrayList<Fixture>();

    public static void destroyFixtures(Body b, Class cls)
    {
        deadFixtures.clear();
        // Matching fixtures are collected first and destroyed in a second loop, because
        // destroyFixture removes entries from the list being walked. A null cls selects every
        // fixture.
        for (Fixture f : b.getFixtureList()) {
            if (cls!=null && !cls.isInstance(f)) continue;
            deadFixtures.add(f);
        }
        for (Fixture f : deadFixtures) {
            b.destroyFixture(f);
        }
    }
    public static int lerpi(int n1, int n2, float t) {
        // t is clamped to 0..1, and the step is forced to at least one unit toward n2 whenever the
        // two differ. Example: lerpi(0, 10, 0.01f) rounds 0.1 to 0 and then takes 1.
        if (n2>n1) {
            return (int)((float)n1+M.MAX(M.roundf((float)(n2-n1)*ensureRange(t,0.0f,1.0f)),1.0f));
        } else if (n2<n1) {
            return (int)((float)n1+M.MIN(M.roundf((float)(n2-n1)*ensureRange(t,0.0f,1.0f)),-1.0f));
        } else {
            return n1;
        }
    }

    public static float approach(float p, float n, float d) {
        // Steps p toward n by d without passing it. Example: approach(0, 1, 0.3f) gives 0.3, and
        // approach(0.9f, 1, 0.3f) gives 1.
        if (p<n) {
            return M.MIN(p+d, n);
        } else if (p>n) {
            return M.MAX(p-d, n);
        } else {
            return p;
        }
    }

    public static float bubbleInterval(float t)
    {
        // Starts and ends at 1 with a bump between. t=0 gives sin(2pi/3)/M_SQRT3_2 = 1, t=0.5 puts
        // the argument at pi/2 for about 1.155, and t=1 gives sin(pi/3)/M_SQRT3_2 = 1.
        return (float)((M.sinf(((1.0f-t*0.5f)*3.1415927f)/(2.0f*0.75f)))/M_SQRT3_2);
    }
    public static float bubbleOffsetInterval(float t)
    {
        // Runs from 0 at t=0, where cos(2pi/3)+0.5 = 0, to 1 at t=1, where cos(pi/3)+0.5 = 1.
        return M.cosf(((1.0f-t*0.5f)*3.1415927f)/(2.0f*0.75f))+0.5f;
    }
    public static float bubbleUpInterval(float t)
    {
        // Overshoots before settling: 0 at t=0, a peak of about 1.155 at t=0.75 where the argument
        // is pi/2, and 1 at t=1.
        return (float)((M.sinf(t*3.1415927f/(2.0f*0.75f))/M_SQRT3_2));
    }
    public static float bubbleUpOffsetInterval(float t)
    {
        // Gives 0 at t=0 and (1-cos(2pi/3))/1.5 = 1 at t=1.
        return (1.0f-M.cosf(t*3.1415927f/(2.0f*0.75f)))/(2.0f*0.75f);
    }
    /**
     * doubleBubbleCoefficient is the c for which sin(pi*c/2) = 0.75, so bubbleDownAndUpInterval is
     * exactly 0 at t=0 and 1 at t=1. Its sine peaks where (t-0.5)*c = 0.5, at t = 1 -
     * doubleBubblePeakIteration (about 0.842), with a value of about 1.167.
     */
    public static final float doubleBubblePeakIteration=0.1575593f;
    public static final float doubleBubbleCoefficient=1.4601068f;

    public static float bubbleDownAndUpInterval(float t)
    {
        // Dips to about -0.167 near t=0.158, mirroring the peak above 1 near t=0.842. Dividing by
        // 0.75 and then applying *0.5+0.5 puts the ends exactly on 0 and 1.
        return M.sinf((t-0.5f)*3.1415927f*doubleBubbleCoefficient)/0.75f*0.5f+0.5f;
    }
    public static float bubbleUpAndDownInterval(float t)
    {
        // The mirror image runs from 1 at t=0 to 0 at t=1, first rising to about 1.167 at t near
        // 0.158.
        return M.sinf((0.5f-t)*3.1415927f*doubleBubbleCoefficient)/0.75f*0.5f+0.5f;
    }
    public static float tangentFSFInterval(float t)
    {
        // Fast, slow, fast from 0 to 1. At t=0, tan(-pi/3) = -sqrt3, and -sqrt3*M_SQRT3_2/3 =
        // -0.5, so the result is 0. t=0.5 gives 0.5 at the flattest slope, and t=1 gives 1.
        return (float)(M.tanf((float)((t-0.5f)*M_PI_M_2/3.0))*M_SQRT3_2/3.0+0.5f);
    }
    public static float tangentSFSInterval(float t)
    {
        // The inverse of tangentFSFInterval, running slow, fast, slow. At t=1, atan(sqrt3) = pi/3,
        // which divided by 2pi/3 is 0.5, and adding 0.5 gives 1.
        return (float)(M.atanf((float)((t-0.5f)/(M_SQRT3_2/3.0)))/(M_PI_M_2/3.0)+0.5f);
    }
    public static float randomFloatInRangeByExcluding(float n1, float n2, float ng, float n, float rn)
    {
        // Picks a case by where n lies: below ng, above n2-ng, or in between. In the middle case a
        // draw over a span shortened by 2*ng is shifted up by 2*ng unless it falls below n-ng.
        float res;
        if (n<ng)
        {
            float lo=n+ng;
            res=lo+randomFloat()*(n2-lo);
        }
        else if(n>n2-ng)
        {
            res=randomFloat()*(n-ng);
        }
        else
        {
            res=randomFloat()*(n2-n1-2.0f*ng);
            if (!(res<n-ng))
            {
                res+=2.0f*ng;
            }
        }
        return res;
    }
    // s0/s2 and s1/s3 are blended by dx, the two results by dy
    public static FloatPoint FloatPointQuadLerp(FloatPoint s0, FloatPoint s1, FloatPoint s2, FloatPoint s3, float dx, float dy)
    {
        // With dx=dy=0 the result is s0, with dx=1 and dy=0 it is s2, and with both at 1 it is s3.
        float x1=s0.x*(1-dx)+s2.x*dx;
        float y1=s0.y*(1-dx)+s2.y*dx;
        float x2=s1.x*(1-dx)+s3.x*dx;
        float y2=s1.y*(1-dx)+s3.y*dx;
        return FloatPointMakeNew(x1*(1-dy)+x2*dy, y1*(1-dy)+y2*dy);
    }
    public static FloatPoint3D FloatPoint3DLerpNew(FloatPoint3D a, FloatPoint3D b, float t)
    {
        // t=0 gives a and t=1 gives b; t is not clamped.
        return Util.FloatPoint3DMake(a.x+(b.x-a.x)*t, a.y+(b.y-a.y)*t, a.z+(b.z-a.z)*t);
    }
    public static FloatPoint4D FloatPoint4DLerp(FloatPoint4D out, FloatPoint4D a, FloatPoint4D b, float t)
    {
        return Util.FloatPoint4DMake(out, a.x+(b.x-a.x)*t, a.y+(b.y-a.y)*t, a.z+(b.z-a.z)*t, a.w+(b.w-a.w)*t);
    }
    public static float bubbleDownInterval(float t)
    {
        return (float)(M.sinf(((1.0f-t))*3.1415927f/(2.0f*0.75f))/M_SQRT3_2);
    }
    public static float bubbleDownOffsetInterval(float t)
    {
        return (2.0f*M.cosf(((1.0f-t))*3.1415927f/(2.0f*0.75f))+1.0f)/3.0f;
    }
    public static float normalizedInterval(float t, float l, float r)
    {
        // Clamps t into [l, r] and maps it onto 0..1. Example: t=15 with l=10 and r=20 gives 0.5,
        // and t=25 clamps to 20 and gives 1.
        float T = ensureRange(t, l, r);
        return (T-l)/(r-l);
    }
    public static float normalizedInverseInterval(float t, float l, float r)
    {
        float T = ensureRange(t, l, r);
        // Measures from r instead, so t=12 with l=10 and r=20 gives 0.8.
        return (r-T)/(r-l);
    }
    public static float normalizedLinearSpike(float t, float l, float r, float m, float lvl, float max)
    {
        // A triangle over l..r that peaks at the midpoint, with slope (max-lvl)/m, clamped to
        // [lvl, max]. Example with l=0, r=2, m=0.5, lvl=0, max=1: t=0 gives 0, t=0.25 gives 0.5,
        // and t from 0.5 to 1.5 is capped at 1.
        return Util.ensureRange((max-lvl)/m*((r-l)*0.5f-M.fabsf(t-(l+r)*0.5f))+lvl, lvl, max);
    }
    public static float halfSineInterval(float t)
    {
        // Eases from 0 at t=0 to 1 at t=1, passing 0.5 at t=0.5; the inverse form below runs from
        // 1 to 0.
        return 0.5f-0.5f*M.cosf(t*3.1415927f);
    }
    public static float inverseHalfSineInterval(float t)
    {
        return 0.5f+0.5f*M.cosf(t*3.1415927f);
    }
    public static float fullSineInterval(float t)
    {
        // A full cycle that is 0 at t=0, 1 at t=0.5 and back to 0 at t=1.
        return 0.5f-0.5f*M.cosf(t*M_PI_M_2);
    }
    public static float inverseFullSineInterval(float t)
    {
        return 0.5f+0.5f*M.cosf(t*M_PI_M_2);
    }
    public static FloatPoint FloatPointLerp(FloatPoint res, FloatPoint c1, FloatPoint c2, float t)
    {
        // t=0 gives c1 and t=1 gives c2; the Self form below writes into p.
        return res.set(c1.x+(c2.x-c1.x)*t, c1.y+(c2.y-c1.y)*t);
    }
    public static FloatPoint FloatPointLerpSelf(FloatPoint p, FloatPoint t, float s)
    {
        return p.set(p.x+(t.x-p.x)*s, p.y+(t.y-p.y)*s);
    }
    public static FloatRect FloatRectLerp(FloatRect res, FloatRect input, FloatRect projection)
    {
        // projection is relative to input: its origin is a fraction of input's size, and its size
        // is a scale factor. Example: input (10,10,100,50) with projection (0.5,0,0.5,1) gives
        // (60,10,50,50).
        return FloatRectMake(res,
                input.origin.x+input.size.width*projection.origin.x,
                input.origin.y+input.size.height*projection.origin.y,
                input.size.width*projection.size.width,
                input.size.height*projection.size.height);
    }
    public static FloatPoint FloatPointProjectNew(FloatPoint p, FloatPoint b1, FloatPoint b2)
    {
        // Coordinates of p in the basis (b1, b2)
        float det=-b1.x*b2.y+b1.y*b2.x;
        // Parallel b1 and b2 make det zero. With b1=(1,0) and b2=(0,1), det is -1 and p comes back
        // unchanged.
        return FloatPointMakeNew(
                (b2.x*p.y-b2.y*p.x)/det,
                (-b1.x*p.y+b1.y*p.x)/det);
    }
    public static FloatPoint FloatPointProjectOrthogonalNew(FloatPoint p, FloatPoint b)
    {
        // Coordinates of p in the basis (b, b rotated by 90 degrees)
        float det=b.x*b.x+b.y*b.y;
        // Dividing by |b|^2 lets b have any nonzero length, so b=(2,0) with p=(2,2) gives (1,1).
        // With a unit-length b, the second coordinate is the signed distance of p from the line
        // along b.
        return FloatPointMakeNew(
                (b.y*p.y+b.x*p.x)/det,
                (b.x*p.y-b.y*p.x)/det);
    }

    public static FloatPoint FloatPointProjectOrthogonal(FloatPoint res, FloatPoint p, FloatPoint b)
    {
        // Coordinates of p in the basis (b, b rotated by 90 degrees)
        float det=b.x*b.x+b.y*b.y;
        return Util.FloatPointMake(res,
                (b.y*p.y+b.x*p.x)/det,
                (b.x*p.y-b.y*p.x)/det);
    }
    public static FloatPoint FloatPointProjectOrthogonalSelf(FloatPoint p, FloatPoint b)
    {
        // Coordinates of p in the basis (b, b rotated by 90 degrees)
        float det=b.x*b.x+b.y*b.y;
        // Works in place because both coordinates are computed from p's old fields before
        // FloatPointMake stores them.
        return Util.FloatPointMake(p,
                (b.y*p.y+b.x*p.x)/det,
                (b.x*p.y-b.y*p.x)/det);
    }
    /**
     * Returns 2 when p lies on l1, 2 or 0 on l2 depending on lastClosed, 1 strictly between, and 0
     * otherwise. Every test allows floatEpsilon.
     */
    public static int FloatPointOnLineSegment(FloatPoint p, FloatPoint l1, FloatPoint l2, boolean lastClosed)
    {
        // Endpoints
        if (isZeroF(p.x-l1.x)&&isZeroF(p.y-l1.y)) return 2;
        if (isZeroF(p.x-l2.x)&&isZeroF(p.y-l2.y)) return lastClosed?2:0;
        // Corresponding Interval
        if (!inRangeEpsF(p.x,l1.x,l2.x) || !inRangeEpsF(p.y,l1.y,l2.y)) return 0;
        // On line
        FloatPoint dp=FloatPointMakeNormal(P.FP.next(), l2.x-l1.x, l2.y-l1.y);
        // The direction is normalized, so the second projected coordinate is the perpendicular
        // distance to the line. Example: l1=(0,0), l2=(10,0) and p=(5,0.00005) give 0.00005,
        // within the band, so the result is 1.
        dp=FloatPointProjectOrthogonal(P.FP.next(),FloatPointMake(P.FP.next(),p.x-l1.x,p.y-l1.y),dp);
        if (isZeroF(dp.y))
        {
            return 1;
        }
        return 0;
    }

    public static int FloatPointOnPolygon(FloatPoint p, FloatPoint[] pts, int count)
    {
        // Walks the edge from the last vertex to the first, then from each vertex to the next,
        // returning the first non-zero edge result. With count 0 the loop never runs and 0 is
        // returned.
        int cl=count-1, nl;
        for (int pl=0; pl<count; pl++)
        {
            nl=FloatPointOnLineSegment(p, pts[cl], pts[pl], false);
            if (nl>0)
            {
                return nl;
            }
            cl=pl;
        }
        return 0;
    }

    public static int FloatPointOnPolygons(FloatPoint p, FloatPoint[][] shapes, int count, int[] lens)
    {
        int nl;
        // Tests shapes[0..count-1] in order, using lens[i] as each shape's vertex count, and
        // returns the first non-zero result.
        for (int i=0; i<count; i++)
        {
            nl=FloatPointOnPolygon(p, shapes[i], lens[i]);
            if (nl>0)
            {
                return nl;
            }
        }
        return 0;
    }

    public static int compareValue(double v1, double v2)
    {
        // Values within doubleEpsilon count as equal.
        if (M.fabs(v1-v2)<doubleEpsilon)
        {
            return 0;
        }
        else if (v1>v2)
        {
            return 1;
        }
        else
        {
            return -1;
        }
    }
    public static FloatSize setAspect(FloatSize size, float aspect, boolean fixWidth)
    {
        // fixWidth true shrinks one side so the size fits inside the old one, and false grows one
        // side so it covers it. Example: 200x100 with aspect 1 becomes 100x100 when true and
        // 200x200 when false.
        if (fixWidth^(size.width/size.height>aspect))
        {
            size.height=size.width/aspect;
        }
        else
        {
            size.width=size.height*aspect;
        }
        return size;
    }
    public static float normAngle(float angle)
    {
        // Leaves the angle in [-pi, pi) after the M.fmodf step. Example: -4 is below -pi, so 2pi
        // is added, giving about 2.283.
        angle=M.fmodf(angle,6.2831855f);
        if (angle<-3.1415927f)
        {
            angle+=6.2831855f;
        }
        else if (angle>=3.1415927f)
        {
            angle-=6.2831855f;
        }
        return angle;
    }
    public static float normAngleToBase(float angle, float baseAngle)
    {
        // Both angles are normalized, then angle is moved by 2pi when needed to lie within pi of
        // baseAngle, which can leave it outside [-pi, pi). Example: angle 3 with base -3 gives
        // about -3.283.
        angle=normAngle(angle);
        baseAngle=normAngle(baseAngle);
        if (angle>=baseAngle+3.1415927f)
        {
            return angle-6.2831855f;
        }
        else if (angle<=baseAngle-3.1415927f)
        {
            return angle+6.2831855f;
        }
        else
        {
            return angle;
        }
    }
    public static FixedPoint FixedPointMakeNew(int x, int y) { return new FixedPoint(x,y); }
    public static FixedPoint FixedPointMake(FixedPoint p, int x, int y) {
        p.set(x,y);
        return p;
    }
    public static boolean FixedPointEqualTo(FixedPoint p1, FixedPoint p2)
    {
        return p1.x==p2.x && p1.y==p2.y;
    }
    public static FixedRect FixedRectMakeNew(int left, int top, int right, int bottom) {
        return new FixedRect(left, top, right, bottom);
    }
    public static boolean FixedRectEqualTo(FixedRect r1, FixedRect r2) {
        return r1.left==r2.left && r1.top==r2.top && r1.right==r2.right && r1.bottom==r2.bottom;
    }
    public static String intToStrWithThousandSpaces(int i)
    {
        // Grouping starts only at 10000, so 9999 stays "9999", 12345 gives "12 345" and 1234567
        // gives "1 234 567". Negative numbers fall through to plain %d.
        if (i>=1000000000) {
            return String.format(Locale.US, "%d %03d %03d %03d", i/1000000000, i/1000000%1000, i/1000%1000, i%1000);
        } else if (i>=1000000) {
            return String.format(Locale.US, "%d %03d %03d", i/1000000, i/1000%1000,i%1000);
        } else if (i>=10000) {
            return String.format(Locale.US, "%d %03d", i/1000,i%1000);
        } else {
            return String.format(Locale.US, "%d", i);
        }
    }
    public static int timeDifferenceFromReference(double prevTime, double curTime, double plen, double tref)
    {
        // The result is the difference of M.trunc applied to each time's offset from tref,
        // measured in units of plen.
        return M.trunc((curTime-tref)/plen)-M.trunc((prevTime-tref)/plen);
    }
    public static String intToStrWithThousandSeparators(int i, char sep)
    {
        // Uses the same thresholds as intToStrWithThousandSpaces with sep in place of the space,
        // so ',' turns 1234567 into "1,234,567".
        if (i>=1000000000) {
            return String.format(Locale.US, "%d%c%03d%c%03d%c%03d", i/1000000000, sep, i/1000000%1000, sep, i/1000%1000, sep, i%1000);
        } else if (i>=1000000) {
            return String.format(Locale.US, "%d%c%03d%c%03d", i/1000000, sep, i/1000%1000,sep,i%1000);
        } else if (i>=10000) {
            return String.format(Locale.US, "%d%c%03d", i/1000, sep,i%1000);
        } else {
            return String.format(Locale.US, "%d", i);
        }
    }
    public static String floatToStr(String format, float f)
    {
        // Trailing zeros are cut, then a trailing dot. With "%.3f", 2.5 gives "2.500" and then
        // "2.5", and 3 gives "3". The i>0 checks keep at least the first character.
        String s=String.format(Locale.US, format, f);
        int i=s.length()-1;
        while (i>0 && s.charAt(i)=='0') i--;
        if (i>0 && s.charAt(i)=='.') i--;
        return s.substring(0,i+1);
    }
    public static String timeToStr(int seconds)
    {
        // The hours field appears only from 3600 seconds up: 3725 gives "1:02:05" and 125 gives
        // "2:05".
        if (seconds>=60*60) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds/(60*60), (seconds/60) % 60, seconds % 60);
        } else {
            return String.format(Locale.US, "%d:%02d", seconds/60, seconds % 60);
        }
    }
    public static String timeToStrForceHours(int seconds)
    {
        // Always shows hours, so 125 gives "0:02:05".
        return String.format(Locale.US, "%d:%02d:%02d", seconds/(60*60), (seconds/60) % 60, seconds % 60);
    }
    public static String timeToStrLong(int seconds)
    {
        // Each branch picks the largest fitting unit and rounds up. Examples: 90000 gives "2
        // days", 86000 gives "1 day", 3700 gives "2 hours", 61 gives "2 minutes", 60 gives "1
        // minute" and 0 gives "0 seconds".
        if (seconds>24*60*60) {
            int days=(seconds+24*60*60-1)/(24*60*60);
            return String.format(Locale.US, "%d days", days);
        } else if (seconds>24*60*60-60*60) {
            return "1 day";
        } else if (seconds>60*60) {
            int hours=(seconds+60*60-1)/(60*60);
            return String.format(Locale.US, "%d hours", hours);
        } else if (seconds>60*60-60) {
            return "1 hour";
        } else if (seconds>60) {
            int minutes=(seconds+60-1)/60;
            return String.format(Locale.US, "%d minutes", minutes);
        } else if (seconds>60-1) {
            return "1 minute";
        } else if (seconds==1) {
            return "1 second";
        } else {
            return String.format(Locale.US, "%d seconds", seconds);
        }
    }
    /**
     * Indexed as [unit][style][form]. Units run seconds, minutes, hours, days, weeks; style 0 adds
     * no text, 1 a letter, 2 a short word and 3 a full word. The last index picks singular or
     * plural text.
     */
    static final String[][][] unitNames= {
            {
                    {"","",},
                    {"s","s",},
                    {"sec","secs",},
                    {" second"," seconds",},
            },
            {
                    {"","",},
                    {"m","m",},
                    {"min","mins",},
                    {" minute"," minutes",},
            },
            {
                    {"","",},
                    {"h","h",},
                    {"hr","hrs",},
                    {" hour"," hours",},
            },
            {
                    {"","",},
                    {"d","d",},
                    {"day","days",},
                    {" day"," days",},
            },
            {
                    {"","",},
                    {"w","w",},
                    {"wk","wks",},
                    {" week"," weeks",},
            }};
    static final int unitCount=5;
    static final int nameLengthCount=4;
    /**
     * One separator per style, placed before every unit after the first; style 0 joins with ':'.
     */
    static final char[] separators= {':',' ',' ',' '};
    /**
     * Seconds in one of each unit, in the same order as unitNames.
     */
    static final int[] units=
            {
                    1,
                    60,
                    60*60,
                    60*60*24,
                    60*60*24*7,
            };

    public static String timeToStrEx(int seconds, int style, int unitStart, int unitEnd)
    {
        int[] unitValues=new int[unitCount];
        // Weeks are not bounded above. Each lower count is the remainder modulo the next larger
        // unit, divided by its own size.
        unitValues[unitCount-1]=seconds/units[unitCount-1];
        for (int i=unitCount-2; i>=0; i--)
        {
            unitValues[i]=(seconds%units[i+1])/units[i];
        }
        // style is clamped to 0..3. A unitStart of -1 starts at the largest non-zero unit;
        // otherwise unitStart is the index of the first unit shown.
        style=ensureRange(style,0,nameLengthCount-1);
        int valuableUnit,nullUnit;
        if (unitStart==-1)
        {
            valuableUnit=unitCount-1;
            while (valuableUnit>0 && unitValues[valuableUnit]==0) valuableUnit--;
        }
        else
        {
            valuableUnit=ensureRange(unitStart,0,unitCount-1);
        }
        // A unitEnd of -1 drops trailing zero units but keeps at least the first. Otherwise
        // unitEnd is the number of units shown counting downward, and 0 or 1 shows only the first.
        if (unitEnd==-1)
        {
            nullUnit=0;
            while (nullUnit<valuableUnit && unitValues[nullUnit]==0) nullUnit++;
        }
        else
        {
            nullUnit=valuableUnit-ensureRange(unitEnd-1,0,valuableUnit);
        }
        NSMutableString str = new NSMutableString();
        // Example: 3725 seconds in style 0 with both limits -1 gives counts 0,0,1,2,5 from weeks
        // down, so the text is "1:2:5". With unitEnd 2 it stops at minutes and gives "1:2"; lower
        // units are not zero-padded.
        for (int i=valuableUnit; i>=nullUnit; i--)
        {
            if (i==valuableUnit) {
                str.appendFormat("%d%s", unitValues[i], unitNames[i][style][A.BtoI(unitValues[i] != 1)]);
            } else {
                str.appendFormat("%c%d%s", separators[style], unitValues[i], unitNames[i][style][A.BtoI(unitValues[i] != 1)]);
            }
        }
        return str.toString();
    }

    public static String compactNumber(int number)
    {
        // Above 9999, shows thousands with one decimal, so 12345 gives "12.3k".
        if (number>9999) {
            return String.format(Locale.US, "%.1fk", (double)number/1000.0);
        } else {
            return String.format(Locale.US, "%d", number);
        }
    }

    /**
     * Greedy conversion over values paired with subtractive forms: 1994 takes M, CM, XC, IV for
     * "MCMXCIV". Outside 1..3999 nothing is appended.
     */
    static final int[] intToRomanNumeral_units= {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
    static String[] intToRomanNumeral_unitStrings= {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
    public static String intToRomanNumeral(int a) {
        NSMutableString str=new NSMutableString();
        if (!inRange(a, 1, 3999)) return str.toString();
        for (int i=0; i<intToRomanNumeral_units.length; i++) {
            while (a>=intToRomanNumeral_units[i]) {
                str.append(String.format(Locale.US, "%s", intToRomanNumeral_unitStrings[i]));
                a-=intToRomanNumeral_units[i];
            }
        }
        return str.toString();
    }


    public static String idToStr(Object obj)
    {
        // obj must be a Long, since the cast throws otherwise, and it is split into high and low
        // 32-bit halves. When the high half is non-zero it goes first, with the low half given the
        // "%.8x" spec.
        long l=(Long)obj;
        int l1, l2;
        l1=(int)(l>>32);
        l2=(int)(l&0xFFFFFFFF);
        if (l1!=0) {
            return NSString.stringWithFormat("%x%.8x", l1, l2);
        } else {
            return NSString.stringWithFormat("%x", l2);
        }
    }

    public static String pointerToStr(Object obj)
    {
        // Performs the same conversion as idToStr.
        long l=(Long)obj;
        int l1, l2;
        l1=(int)(l>>32);
        l2=(int)(l&0xFFFFFFFF);
        if (l1!=0) {
            return NSString.stringWithFormat("%x%.8x", l1, l2);
        } else {
            return NSString.stringWithFormat("%x", l2);
        }
    }

    public static String boolListToStr(boolean[] list, int length)
    {
        // A null list gives "null". Otherwise there is one '1' or '0' per entry, stopping at
        // length or at the end of the array, whichever comes first.
        if (list==null) {
            return "null";
        }
        NSMutableString str=new NSMutableString().initWithCapacity(length);
        for (int i=0; i<length; i++) {
            if (i>=list.length) break;
            str.appendFormat("%d",list[i]?1:0);
        }
        return str.toString();
    }

    public static final String oneTimeFlagPrefix="OneTimeFlag-";
    /**
     * Returns the value read before any change, so with set true the first call returns false and
     * later calls return true. Local defaults are written and synchronized only when the flag was
     * false. With syncToCloud, the cloud copy is set whenever it is false, even if the local flag
     * was already true, and the cloud value never affects the result.
     */
    public static boolean isOneTimeFlagEnabled(String name, boolean set, boolean syncToCloud)
    {
        NSUserDefaults stdDefaults=NSUserDefaults.standardUserDefaults();
        // The key is oneTimeFlagPrefix followed by name, built the same way in resetOneTimeFlag.
        String key=String.format(Locale.US, "%s%s", oneTimeFlagPrefix, name);
        boolean val=stdDefaults.boolForKey(key);
        if (set)
        {
            if (!val) {
                stdDefaults.setBool(true, key);
                stdDefaults.synchronizeNow();
            }
            if (syncToCloud) {
                NSUbiquitousKeyValueStore keyStore=NSUbiquitousKeyValueStore.defaultStore();
                if (!keyStore.boolForKey(key)) {
                    keyStore.setBool(true, key);
                }
            }
        }
        return val;
    }

    public static void resetOneTimeFlag(String name, boolean syncToCloud)
    {
        NSUserDefaults stdDefaults=NSUserDefaults.standardUserDefaults();
        String key=String.format(Locale.US, "%s%s", oneTimeFlagPrefix, name);
        boolean val=stdDefaults.boolForKey(key);
        // Only a locally set flag is cleared. When it is already false, the cloud store is not
        // touched even with syncToCloud.
        if (val) {
            stdDefaults.setBool(false, key);
            if (syncToCloud) {
                NSUbiquitousKeyValueStore keyStore=NSUbiquitousKeyValueStore.defaultStore();
                if (keyStore.boolForKey(key)) {
                    keyStore.setBool(false, key);
                }
            }
        }
    }

    public static float lerp(float a, float b, float t) {
        return a+(b-a)*t;
    }

    // Smallest power of two that is not below x
    public static int roundUpToFactor2(int x) {
        // The decrement lets exact powers of two map to themselves, and the shifts copy the
        // highest set bit into every lower bit before the increment. Example: 5 becomes 4, then 7,
        // then 8, while 8 gives 8 and 0 gives 0. Inputs above 2^30 wrap to a negative result.
        x--;
        x|=x>>1;
        x|=x>>2;
        x|=x>>4;
        x|=x>>8;
        x|=x>>16;
        return x+1;
    }

    /**
     * Holds one sample per 1/12000 of a turn, filled by initSineTable; until then every entry is
     * 0.
     */
    public static int sineTablePrecision=12000;
    public static float[] sinv=new float[sineTablePrecision];

    public static void initSineTable() {
        for (int i=0; i<sineTablePrecision; i++) {
            // Entry i is the sine of 2pi*i/12000, so entry 3000 is 1 and entry 9000 is -1.
            sinv[i]=M.sinf(M_PI_M_2*i/sineTablePrecision);
        }
    }

    public static float sinp(float arg) {
        // The angle is scaled to a table index through M.roundf. Java's % keeps the sign of a
        // negative index, so the else branch adds the table size. Example: -pi/2 gives -3000, then
        // 9000, which returns -1.
        int i=(int) M.roundf(arg/M_PI_M_2*sineTablePrecision);
        i%=sineTablePrecision;
        if (i>=0) {
            return sinv[i];
        } else {
            return sinv[i+sineTablePrecision];
        }
    }

    public static float cosp(float arg) {
        // Adding pi/2 before the lookup uses cos(x) = sin(x + pi/2), so arg 0 maps to index 3000
        // and returns 1.
        int i=(int) M.roundf((arg+1.5707964f)/M_PI_M_2*sineTablePrecision);
        i%=sineTablePrecision;
        if (i>=0) {
            return sinv[i];
        } else {
            return sinv[i+sineTablePrecision];
        }
    }

    public static float converge(float v, float target, float delta)
    {
        // Moves v toward target by delta and stops on it: converge(5, 2, 1) gives 4 and
        // converge(2.5f, 2, 1) gives 2. The double overload below follows the same steps.
        if (v>target) {
            return Math.max(v-delta,target);
        } else if (v<target) {
            return Math.min(v+delta,target);
        }
        return v;
    }

    public static double converge(double v, double target, double delta)
    {
        if (v>target) {
            return Math.max(v-delta,target);
        } else if (v<target) {
            return Math.min(v+delta,target);
        }
        return v;
    }

    public enum VertAlignment {
        vaTop(0),
        vaCenter(1),
        vaBottom(2);
        /**
         * Each stored value equals the constant's position in the declaration, so getValue and
         * getItem map back and forth.
         */
        private final byte value;
        private VertAlignment(int value) {
            this.value=(byte)value;
        }
        public byte getValue() { return value; }
        /**
         * Numbers 0..2 map to the constants, and any other number, including a byte read by
         * getFromData, gives null.
         */
        public static VertAlignment getItem(int ordinal) {
            if (ordinal==0) return vaTop;
            else if (ordinal==1) return vaCenter;
            else if (ordinal==2) return vaBottom;
            else return null;
        }
        public static VertAlignment getFromData(NSData data, IntRef ptr) {
            return getItem(data.getByte(ptr));
        }
    }

    public enum HorzAlignment {
        haLeft(0),
        haCenter(1),
        haRight(2);
        private final byte value;
        private HorzAlignment(int value) {
            this.value=(byte)value;
        }
        public byte getValue() { return value; }
        /**
         * Numbers 0..2 map to left, center and right; anything else gives null.
         */
        public static HorzAlignment getItem(int ordinal) {
            if (ordinal==0) return haLeft;
            else if (ordinal==1) return haCenter;
            else if (ordinal==2) return haRight;
            else return null;
        }
        public static HorzAlignment getFromData(NSData data, IntRef ptr) {
            return getItem(data.getByte(ptr));
        }
    }

    public enum SegmentChangeMethod {
        cmSingle(0),
        cmEqual(1),
        cmLinear(2),
        cmLinearCircular(3),
        cmNormal(4),
        cmNormalCircular(5);
        private final byte value;
        private SegmentChangeMethod(int value) {
            this.value=(byte)value;
        }
        public byte getValue() { return value; }
        /**
         * Numbers 0..5 follow the declaration order, and other values give null. Unlike the other
         * enums here, this one has no getFromData.
         */
        public static SegmentChangeMethod getItem(int ordinal) {
            if (ordinal==0) return cmSingle;
            else if (ordinal==1) return cmEqual;
            else if (ordinal==2) return cmLinear;
            else if (ordinal==3) return cmLinearCircular;
            else if (ordinal==4) return cmNormal;
            else if (ordinal==5) return cmNormalCircular;
            else return null;
        }
    }

    public enum PropertyValueType {
        vtInt(0),
        vtFloat(1),
        vtFraction(2),
        vtString(3),
        vtIntPoint(4),
        vtFloatPoint(5),
        vtFloatPoint3D(6),
        vtIntRect(7),
        vtFloatRect(8),
        vtFloatColor(9),
        vtIntArray(10),
        vtFloatArray(11),
        vtStringArray(12),
        vtValueList(13);
        private final byte value;
        private PropertyValueType(int value) {
            this.value=(byte)value;
        }
        public byte getValue() { return value; }
        /**
         * Numbers 0..13 follow the declaration order, and other values give null.
         */
        public static PropertyValueType getItem(int ordinal) {
            if (ordinal==0) return vtInt;
            else if (ordinal==1) return vtFloat;
            else if (ordinal==2) return vtFraction;
            else if (ordinal==3) return vtString;
            else if (ordinal==4) return vtIntPoint;
            else if (ordinal==5) return vtFloatPoint;
            else if (ordinal==6) return vtFloatPoint3D;
            else if (ordinal==7) return vtIntRect;
            else if (ordinal==8) return vtFloatRect;
            else if (ordinal==9) return vtFloatColor;
            else if (ordinal==10) return vtIntArray;
            else if (ordinal==11) return vtFloatArray;
            else if (ordinal==12) return vtStringArray;
            else if (ordinal==13) return vtValueList;
            else return null;
        }
        public static PropertyValueType getFromData(NSData data, IntRef ptr) {
            return getItem(data.getByte(ptr));
        }
    }

    /**
     * Chooses the alpha rule in the FloatColorMul, FloatColorMix and FloatColorMulScalar helpers,
     * where cmMix is handled by their default branch.
     */
    public enum ColorMixType {
        cmZero(0),
        cmOne(1),
        cmMix(2),
        cmKeep(3),
        cmReplace(4);
        private final byte value;
        private ColorMixType(int value) {
            this.value=(byte)value;
        }
        public byte getValue() { return value; }
        public static ColorMixType getItem(int ordinal) {
            if (ordinal==0) return cmZero;
            else if (ordinal==1) return cmOne;
            else if (ordinal==2) return cmMix;
            else if (ordinal==3) return cmKeep;
            else if (ordinal==4) return cmReplace;
            else return null;
        }
        public static ColorMixType getFromData(NSData data, IntRef ptr) {
            return getItem(data.getByte(ptr));
        }
    }

    // Configuration stuff
    public static String resourceFolder="GameResources";
    public static boolean isIphoneX=false;
    /**
     * These constants are public and not final, so reassigning one changes every curve, angle and
     * polar helper that reads it.
     */
    public static double M_2_SQRT3=1.1547005383792515;
    public static double M_SQRT3_2=0.8660254037844386;
    public static double M_PI_M_2=6.283185307179586;
    /**
     * These two values set the tolerance band for every isZero, compareValue and inRangeEps
     * helper.
     */
    public static double doubleEpsilon=1e-12;
    public static float floatEpsilon=1e-4f;

    public static float ensureRange(float r, float l, float h)
    {
        // Clamps into the range whatever the bound order: ensureRange(5, 10, 0) gives 5, and
        // ensureRange(-1, 10, 0) gives 0.
        if (l<h) {
            return r<l?l:r>h?h:r;
        } else {
            return r<h?h:r>l?l:r;
        }
    }
    public static int ensureRange(int r, int l, int h)
    {
        if (l<h) {
            return r<l?l:r>h?h:r;
        } else {
            return r<h?h:r>l?l:r;
        }
    }
    public static long ensureRange(long r, long l, long h)
    {
        if (l<h) {
            return r<l?l:r>h?h:r;
        } else {
            return r<h?h:r>l?l:r;
        }
    }

    public static boolean inRange(float r, float l, float h)
    {
        // Inclusive on both ends in either bound order, with no tolerance band, unlike inRangeEps.
        if (l<h) {
            return l<=r && r<=h;
        } else {
            return h<=r && r<=l;
        }
    }
    public static boolean inRange(int r, int l, int h)
    {
        if (l<h) {
            return l<=r && r<=h;
        } else {
            return h<=r && r<=l;
        }
    }
    public static boolean inRange(long r, long l, long h)
    {
        if (l<h) {
            return l<=r && r<=h;
        } else {
            return h<=r && r<=l;
        }
    }

    public static float sqrf(float x)
    {
        return x*x;
    }

    public static byte[] compress(byte[] input) throws IOException {
        // Uses Deflater's default settings. finish() marks all input as supplied, so deflate keeps
        // producing output in chunks of up to 1024 bytes until finished() is true. The stream's
        // initial size is only a capacity hint.
        Deflater deflater=new Deflater();
        deflater.setInput(input);
        ByteArrayOutputStream bos=new ByteArrayOutputStream(input.length);
        deflater.finish();
        byte[] buffer=new byte[1024];
        while (!deflater.finished()) {
            int count=deflater.deflate(buffer);
            bos.write(buffer,0,count);
        }
        bos.close();
        return(bos.toByteArray());
    }

    public static byte[] decompress(byte[] input) throws IOException, DataFormatException {
        // Inflates in chunks of up to 1024 bytes until the end of the stream is reached; input
        // that is not valid deflate data makes inflate throw DataFormatException.
        Inflater inflater=new Inflater();
        inflater.setInput(input);
        ByteArrayOutputStream bos=new ByteArrayOutputStream(input.length);
        byte[] buffer=new byte[1024];
        while (!inflater.finished()) {
            int count=inflater.inflate(buffer);
            bos.write(buffer,0,count);
        }
        bos.close();
        return(bos.toByteArray());
    }
}
