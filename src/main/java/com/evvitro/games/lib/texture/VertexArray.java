/*
 * Owns one GL array buffer filled with interleaved vertex data and describes its attributes.
 * Initialization generates and fills the buffer and derives the byte size of each attribute and
 * the stride; __bindArray later binds the buffer and sets one attribute pointer per attribute at
 * successive offsets. GLUtil.lastVertexBuffer and GLUtil.lastVertexArray cache what is bound, and
 * each method here that binds or deletes a buffer updates lastVertexBuffer so later binds are
 * skipped or repeated correctly. Each initialized instance is appended to the static vertexArrays
 * list.
 */
package com.evvitro.games.lib.texture;

import android.opengl.GLES20;

import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.glutil.VertexAttribute;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public class VertexArray {

	public float[] vertexData;
	public FloatBuffer floatBuffer;
	public int vertexDataSize;
	public int stride = 0;
	public int[] componentSizes;
	public int vertexBuffer;
	public int vertexAttributeCount;
	public VertexAttribute[] vertexAttributes;
	public boolean isStatic;
	
	/**
	 * Each initWithVertexData call appends here; dealloc does not remove the entry.
	 */
	public static List<VertexArray> vertexArrays = new ArrayList<VertexArray>();
	
	public VertexArray()
	{
	}
	
	public VertexArray (float[] _vertexData, int _vertexDataSize, int _vertexAttributeCount, VertexAttribute[] _vertexAttributes, boolean _isStatic)
	{
		this.initWithVertexData(_vertexData, _vertexDataSize, _vertexAttributeCount, _vertexAttributes, _isStatic);
	}
	
	/**
	 * Should run once per object, since stride is added to rather than reset. The GL buffer is
	 * sized from the array length, not from _vertexDataSize.
	 */
	public VertexArray initWithVertexData(float[] _vertexData, int _vertexDataSize, int _vertexAttributeCount, VertexAttribute[] _vertexAttributes, boolean _isStatic)
	{
		VertexArray.vertexArrays.add(this);
	    
	    this.isStatic = _isStatic;
	    
		this.vertexAttributeCount = _vertexAttributeCount;
	    this.vertexAttributes = _vertexAttributes;
		
		int[] vertexBuffers = new int[1];
	    GLES20.glGenBuffers(1, vertexBuffers, 0);
	    this.vertexBuffer = vertexBuffers[0];
		
	    this.vertexData = _vertexData;
	    
	    this.vertexDataSize = _vertexDataSize;
	    
		floatBuffer = ByteBuffer.allocateDirect(_vertexData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		floatBuffer.put(_vertexData).position(0);
		
		// Attach the buffer to this objects Data
	    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.vertexBuffer);
	    GLUtil.lastVertexBuffer = this.vertexBuffer;
	    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, floatBuffer.capacity() * 4, floatBuffer, _isStatic ? GLES20.GL_DYNAMIC_DRAW : GLES20.GL_STATIC_DRAW);
		
	    this.componentSizes = new int[_vertexAttributeCount];
	    for (int i = 0; i < _vertexAttributeCount; ++i)
	    {
	    	// Bytes per component: 1 for byte types, 2 for short types, 4 for any other type.
	    	// Example: a 3-float position followed by a 2-float texture coordinate gives a stride
	    	// of 20, with offsets 0 and 12.
	    	componentSizes[i] = ((_vertexAttributes[i].type == GLES20.GL_BYTE || _vertexAttributes[i].type == GLES20.GL_UNSIGNED_BYTE) ? (1) : ((_vertexAttributes[i].type == GLES20.GL_SHORT || _vertexAttributes[i].type == GLES20.GL_UNSIGNED_SHORT) ? (2) : (4)));
	        this.stride += _vertexAttributes[i].size*componentSizes[i];
	    }
	    
	    GLUtil.sharedUtil().bindVertexArray(null);
	    
	    return this;
	    
	}
	
	public void dealloc()
	{
		GLUtil.sharedUtil().bindVertexArray(null);
		
		// Cleared because the id is about to be deleted and GL may hand it out again, and
		// bindBuffer must not treat a new buffer with that id as already bound.
		GLUtil.lastVertexBuffer = 0;
		
		int[] vertexBuffers = new int[1];
		vertexBuffers[0] = this.vertexBuffer;
		
	    GLES20.glDeleteBuffers(1, vertexBuffers, 0);
	}
	
	public void __bindArray()
	{
		// attach vertex array
	    this.bindBuffer();
	    
	    // Pointers are set only when a different array was set up last, since they stay recorded
	    // against the buffer bound when they were set.
	    if (GLUtil.lastVertexArray != this)
		{
	    
	    	GLUtil.lastVertexArray = this;	
	    	
		    int offset = 0;
		    
		    for (int i=0;i<this.vertexAttributeCount;i++) 
		    {
		    	
		    	GLES20.glEnableVertexAttribArray(this.vertexAttributes[i].index.getValue());
		        
		    	GLES20.glVertexAttribPointer(this.vertexAttributes[i].index.getValue(), this.vertexAttributes[i].size, this.vertexAttributes[i].type, false, this.stride, offset);
		        
		        offset += (this.vertexAttributes[i].size*this.componentSizes[i]);
		        
		    }
	    }
	}
	
	public void bindArray()
	{
		GLUtil.sharedUtil().bindVertexArray(this);
	}

	/**
	 * Returns true only when it issued a bind, and false when the buffer was already current.
	 */
	public boolean bindBuffer()
	{
		 if (GLUtil.lastVertexBuffer != this.vertexBuffer)
		 {
			 GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.vertexBuffer);
			 GLUtil.lastVertexBuffer = this.vertexBuffer;
			 return true;
		 }	    
		 return false;
	}
	
	/**
	 * Uploads the current floatBuffer contents, not vertexData, into a newly generated buffer and
	 * makes it current.
	 */
	public void reGenBufferData()
	{
			
		int[] vertexBuffers = new int[1];
		GLES20.glGenBuffers(1, vertexBuffers, 0);
		this.vertexBuffer = vertexBuffers[0];

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.vertexBuffer);
		GLUtil.lastVertexBuffer = this.vertexBuffer;
			
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, floatBuffer.capacity() * 4, floatBuffer, isStatic ? GLES20.GL_DYNAMIC_DRAW : GLES20.GL_STATIC_DRAW);
		
	}
	
	// reload buffer data without generating new buffer
	public void reloadBufferData()
	{
		
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,this.vertexBuffer);
		GLUtil.lastVertexBuffer = this.vertexBuffer;
		
		// If the float count is unchanged, the existing storage is reused with glBufferSubData; a
		// changed count reallocates it with glBufferData. Both branches rebuild floatBuffer from
		// vertexData.
		if (floatBuffer.capacity() == vertexData.length)
		{
			floatBuffer = ByteBuffer.allocateDirect(vertexData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			floatBuffer.put(vertexData).position(0);
			GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, floatBuffer.capacity() * 4, floatBuffer);
		}
		else
		{
			floatBuffer = ByteBuffer.allocateDirect(vertexData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			floatBuffer.put(vertexData).position(0);
			GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, floatBuffer.capacity() * 4, floatBuffer, isStatic ? GLES20.GL_DYNAMIC_DRAW : GLES20.GL_STATIC_DRAW);
		}
					
	}	
}
