/*
 * Keeps a 3D transform as separate pivot, position, rotation, scale and direction vectors and
 * builds the combined matrix lazily. Every setter and relative change copies values into the
 * entity's own vectors and raises dirty. GetTransformation rebuilds the matrix only while dirty is
 * set and otherwise returns the cached one.
 */
package com.evvitro.games.engine.core;

import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;

public class STEntity implements ISTEntity {
	/**
	 * These vectors are owned by the entity and setters copy values into them, so callers may
	 * reuse their arguments. Writing to a vector directly does not raise dirty, so the matrix
	 * stays stale until some setter runs.
	 */
	public STVector3 	pivot = null;
	public STVector3 	position = null;
	public STVector3 	rotation = null;
	public STVector3 	scale    = null;

	public STVector3 	direction = null;

	//Support Additive transformation
	protected GLKMatrix4 	addTrans  = null;
	public GLKMatrix4 	tmpMatrix;

	public boolean dirty = false;
	protected boolean matrixDirty = false;

	//Transformation Matrix
	private GLKMatrix4 transformation;

	//Constructor
	public STEntity()
	{
		this.pivot = new STVector3(0, 0, 0);
		this.position = new STVector3(0, 0, 0);
		this.rotation = new STVector3(0, 0, 0);
		this.scale = new STVector3(1, 1, 1);
		this.direction = new STVector3(1, 0, 0);

		this.transformation = GLKit.GLKMatrix4Identity();

		this.addTrans = GLKit.GLKMatrix4Identity();
		tmpMatrix = new GLKMatrix4();
	}

	//Method

	@Override
	public void update(float dt)
	{
	}

	/**
	 * Returns the cached matrix object itself, so callers see later rebuilds, and any change they
	 * make to it lasts until the next rebuild.
	 */
	public GLKMatrix4 GetTransformation() {
	    if (this.dirty) {
	        this.ComputeTransformation();
	    }
	    return this.transformation;
	}

	private void ComputeTransformation()
	{
		//Compute Transformation
		transformation.idt();
		transformation.mul(addTrans);

		// Builds the matrix in a fixed order: translate to position, rotate about x, then y, then
		// z, scale, then translate by the negated pivot. The order matters because matrix products
		// do not commute.
		transformation.idt();
		transformation.translate(position);
		transformation.rotate(1, 0, 0, rotation.x);
		transformation.rotate(0, 1, 0, rotation.y);
		transformation.rotate(0, 0, 1, rotation.z);
		transformation.scale(scale.x, scale.y, scale.z);
		transformation.translate(pivot.getScale(-1));

	    this.dirty = false;
	}


	//Setter
	@Override
	public void SetPivot(STVector3 pivot) {
	    this.pivot.set(pivot);
	    this.dirty = true;
	}

	@Override
	public void SetPosition(STVector3 position) {
	    this.position.set(position);
	    this.dirty = true;
	}

	@Override
	public void SetRotation(STVector3 rotation) {
	    this.rotation.set(rotation);
	    this.dirty = true;
	}

	@Override
	public void SetScale(STVector3 scale) {
	    this.scale.set(scale);
	    this.dirty = true;
	}

	@Override
	public void Translate(STVector3 move) {
	    this.position.add(move);
	    this.dirty = true;
	}

	@Override
	public void Rotate(STVector3 rota) {
	    // Adds to each stored angle rather than composing the rotations.
	    this.rotation.add(rota);
	    this.dirty = true;
	}

	@Override
	public void Scale(STVector3 scale) {
	    // Multiplies component by component instead of replacing: a scale of (2,2,2) scaled by
	    // (0.5,1,1) becomes (1,2,2).
	    this.scale.scl(scale);
	    this.dirty = true;
	}

	public void Scale(float x, float y, float z) {
	    this.scale.scl(x, y, z);
	    this.dirty = true;
	}

	@Override
	public void SetDirection(STVector3 direction) {
	    this.direction.set(direction);
	    this.dirty = true;
	}

	@Override
	public void Move(float dis)
	{
	    // Direction is not normalised here: with direction (2,0,0) and dis 3, x moves by 6.
	    Translate(direction.x * dis, direction.y * dis, direction.z * dis);
	}


	@Override
	public void SetPivot(float x, float y, float z) {
	    pivot.set(x, y, z);
	    this.dirty = true;
	}

	@Override
	public void SetPosition(float x, float y, float z) {
	    position.set(x, y, z);
	    this.dirty = true;
	}

	@Override
	public void SetRotation(float x, float y, float z) {
	    rotation.set(x, y, z);
	    this.dirty = true;
	}

	@Override
	public void SetScale(float x, float y, float z) {
	    scale.set(x, y, z);
	    this.dirty = true;
	}

	public void SetScale(float scl){
		scale.set(scl,scl,scl);
		this.dirty = true;
	}

	@Override
	public void SetDirection(float x, float y, float z) {
	    direction.set(x, y, z);
	    this.dirty = true;
	}


	//Getter

	public STVector3 getPosition(){
		return position;
	}

	@Override
	public void Translate(float x, float y, float z) {
	    position.add(x, y, z);
	    this.dirty = true;
	}

}
