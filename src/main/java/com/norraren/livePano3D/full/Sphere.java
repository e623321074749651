package com.norraren.livePano3D.full;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * Unit sphere built from triangles with equirectangular texture coordinates. The geometry is built
 * in the constructor; the texture needs a GL context and is uploaded in loadTextures.
 */
class Sphere {
	
		// panorama path
		private String mPanoramaPath = null;
		/**
		 * -1 means the panorama comes from mPanoramaPath.
		 */
		private int mPanoramaId = -1;
		// texture id of the panorama
		private int mSphereTexture[] = new int[1];
		// Buffer for vertex-array
		private FloatBuffer texVertexBufferSphere;

		// Buffer for panorama texture details
		private FloatBuffer textureBufferSphere; 

		// Bitmap for panorama to load and hold content
		private Bitmap mPanoramaBitmap;
		
		// Store application context
		Context mApplicationContext; 

	    // h-step
	   	private int mStepTheta = 15,
	    // v-step
	    mStepRho = 5;
	   
	   	
		/**
		 * A value containing "/" is treated as a file path. Any other value must parse as an int,
		 * or parseInt throws NumberFormatException.
		 */
		public Sphere(Context context, String panoramaPath) {
			// a value with "/" is a file path, otherwise a resource id
			if(panoramaPath.indexOf("/") != -1){
				
				mPanoramaPath = panoramaPath;
				mPanoramaId = -1;
			}else{
				mPanoramaPath = null;
				mPanoramaId = Integer.parseInt(panoramaPath);
				
			}
			// get context
			mApplicationContext = context;			
			
			// build the geometry; the texture is loaded later in loadTextures
			CreateUnitSphere(mStepTheta, mStepRho);
			
						
		}
		
		private Bitmap decodeFile(String path){

			
			Bitmap b = null;
			
			      //Decode image size
			try {

			   // Worked example for a 5000x2500 file: the step with sample 2 gives 2500x1250,
			   // still too wide. The step with sample 3 divides that again to 833x416, so the loop
			   // ends with inSampleSize 3.
			   int IMAGE_MAX_SIZE=2048;
			      FileInputStream fis = new FileInputStream(path);
			      
			      BitmapFactory.Options o = new BitmapFactory.Options();
			      // This pass only fills outWidth and outHeight; no pixels are decoded.
			      o.inJustDecodeBounds = true;
			      BitmapFactory.decodeStream(fis, null, o);
			      fis.close();
				
				      //Decode with inSampleSize
				      BitmapFactory.Options o2 = new BitmapFactory.Options();
	
				      o2.inSampleSize = 1;
				      
				      //increase inSampleSize until the image fits into IMAGE_MAX_SIZE
				      while(o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE)
				      {
				    	  o2.inSampleSize++;
				    	  o.outHeight = o.outHeight / o2.inSampleSize;
				    	  o.outWidth = o.outWidth / o2.inSampleSize;
				      
				      }
				      fis = new FileInputStream(path);
				      Bitmap bitmap = BitmapFactory.decodeStream(fis, null, o2);
				      fis.close();
		
				      
				      
				      //scale
				      
				      		b = bitmap;
							
							int width = b.getWidth();
				       		int height = b.getHeight();
	
				       		int newWidth, newHeight;
					
				       		// The result is always 2:1 with power-of-two sides, as GL ES 1.x
				       		// textures need. A 1500x750 decode becomes 2048x1024, and an 800x400
				       		// decode becomes 1024x512.
				       		if( width < 1024 ){
				       			newWidth = 1024;
				       			newHeight = 512;
				       		}else{
				       			newWidth = 2048;
				       			newHeight = 1024;
				       		}
							// A bitmap already at the target size is returned as decoded.
							if(newWidth != width || newHeight != height){
						        // calculate the scale
						        float scaleWidth = ((float) newWidth) / width;
						        float scaleHeight = ((float) newHeight) / height;
						        
						        // createa matrix for the manipulation
						        Matrix matrix = new Matrix();
						        // resize the bit map
						        matrix.postScale(scaleWidth, scaleHeight);
					        
						        Bitmap resizedBitmap = Bitmap.createBitmap(b, 0, 0,
						                          width, height, matrix, true);
					        
					            // The source is recycled only after createBitmap has produced the
					            // scaled copy.
					            b.recycle();
			
							    return resizedBitmap;
					        }
			       
			}
			 catch (Exception e) {
				 // A missing or undecodable file leaves b null, so null is returned.
				 Log.d("LivePano3D", "Unable load file: " + path);
			}
				
			return b;
		}
	
		private Bitmap decodeFile(int imId){

			
			Bitmap b = null;
			
			      //Decode image size
			try {

			   // Resource images are capped at 1900 here, not 2048 as for files.
			   int IMAGE_MAX_SIZE=1900;
			      
			      BitmapFactory.Options o = new BitmapFactory.Options();
			      o.inJustDecodeBounds = true;
			      BitmapFactory.decodeResource(mApplicationContext.getResources(), imId, o);
		
				      //Decode with inSampleSize
				      BitmapFactory.Options o2 = new BitmapFactory.Options();
	
				      o2.inSampleSize = 1;
				      
				      //increase inSampleSize until the image fits into IMAGE_MAX_SIZE
				      while(o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE)
				      {
				    	  o2.inSampleSize++;
				    	  o.outHeight = o.outHeight / o2.inSampleSize;
				    	  o.outWidth = o.outWidth / o2.inSampleSize;
				      
				      }
	
			      // Any exception caught below returns b as it stands: null, or the decoded but
			      // unscaled bitmap.
			      b = BitmapFactory.decodeResource(mApplicationContext.getResources(), imId, o2);
			      int width = b.getWidth();
	       		int height = b.getHeight();

	       		int newWidth, newHeight;
		
	       		if( width < 1024 ){
	       			newWidth = 1024;
	       			newHeight = 512;
	       		}else{
	       			newWidth = 2048;
	       			newHeight = 1024;
	       		}
	       		
				if(newWidth != width || newHeight != height){
			        // calculate the scale
			        float scaleWidth = ((float) newWidth) / width;
			        float scaleHeight = ((float) newHeight) / height;
			        
			        // createa matrix for the manipulation
			        Matrix matrix = new Matrix();
			        // resize the bit map
			        matrix.postScale(scaleWidth, scaleHeight);
		        
			        Bitmap resizedBitmap = Bitmap.createBitmap(b, 0, 0,
			                          width, height, matrix, true);
		        
				    b.recycle();

				    return resizedBitmap;
		        }

			       
			}
			 catch (Exception e) {
				 
				 Log.d("LivePano3D", "Unable load file resource.");
			}
			
	
			return b;
		}
		
		
		/** The draw method for the sphere with the GL context */
		public void draw(GL10 gl) {
			
			 // Needs loadTextures to have run on the current GL context, or the bound texture name
			 // is 0.
			 gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			 gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			 gl.glFrontFace(GL10.GL_CCW);
			 gl.glVertexPointer(3, GL10.GL_FLOAT, 0, texVertexBufferSphere);
			 

			 gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBufferSphere);
		 
			 // bind the previously generated texture
			 gl.glBindTexture(GL10.GL_TEXTURE_2D, mSphereTexture[0]);
			 // Vertex count is float count / 3. With the steps 15 and 5 there are 12 bands of 72
			 // cells. The 2 pole bands give 3 vertices per cell and the other 10 give 6, for 4752
			 // vertices in all.
			 gl.glDrawArrays(GL10.GL_TRIANGLES, 0, texVertexBufferSphere.capacity() / 3);

			 gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
			 gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			
		}
		
		/** Switch to a new panorama, load its texture and draw the sphere */
		
		public void draw(GL10 gl, String newPanPath) {
			
			// check string
			if(newPanPath.indexOf("/") != -1){
				// Every call decodes and uploads a fresh texture before drawing.
				mPanoramaPath = newPanPath;
				mPanoramaId = -1;
			}else{
				mPanoramaPath = null;
				mPanoramaId = Integer.parseInt(newPanPath);
				
			}
			
			// load new texture 
			loadTextures(gl);
			
			 gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			 gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			 gl.glFrontFace(GL10.GL_CCW);
			 gl.glVertexPointer(3, GL10.GL_FLOAT, 0, texVertexBufferSphere);
			 

			 gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBufferSphere);
		 
			 // bind the previously generated texture
			 gl.glBindTexture(GL10.GL_TEXTURE_2D, mSphereTexture[0]);
			 gl.glDrawArrays(GL10.GL_TRIANGLES, 0, texVertexBufferSphere.capacity() / 3);

			 gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
			 gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			
		}
		
		
		public void loadTextures(GL10 gl) {
			
			 // The previous texture is freed and a new name is generated on each call, and it is
			 // bound before the parameters so they apply to it.
			 gl.glDeleteTextures(1, mSphereTexture, 0);
			 gl.glGenTextures(1, mSphereTexture, 0); // Texture for the Sphere
		
			 gl.glBindTexture(GL10.GL_TEXTURE_2D, mSphereTexture[0]);
		
			 // Only level 0 is uploaded, so the minification filter must not use mipmaps.
			 gl.glTexParameterf(GL10.GL_TEXTURE_2D, 
						GL10.GL_TEXTURE_MIN_FILTER, 
						GL10.GL_NEAREST);
			 gl.glTexParameterf(GL10.GL_TEXTURE_2D, 
						GL10.GL_TEXTURE_MAG_FILTER, 
						GL10.GL_LINEAR);
			 // The u coordinate spans the full 0..1 range around the seam.
			 gl.glTexParameterf(GL10.GL_TEXTURE_2D, 
						GL10.GL_TEXTURE_WRAP_S, 
						GL10.GL_REPEAT);
			 gl.glTexParameterf(GL10.GL_TEXTURE_2D, 
						GL10.GL_TEXTURE_WRAP_T, 
						GL10.GL_REPEAT);
		
			  // load the bitmap
			
			if(mPanoramaId != -1)
				mPanoramaBitmap = decodeFile(mPanoramaId);
			else
				mPanoramaBitmap = decodeFile(mPanoramaPath);
		
			 // build our texture; an image that could not be loaded leaves it empty
			if(mPanoramaBitmap != null) {
			 GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, mPanoramaBitmap, 0);
		 
			// We are done using the bitmap so we should recycle it.
			mPanoramaBitmap.recycle();
			}

		} /* LoadTextures */
		
		
		/*
		 * Create a unit sphere and create the texture map( u,v ) coordinates for each vertex
		 *
		 *  dtheta, dphi in Degrees
		 *
		*/
                
		public void CreateUnitSphere(int dtheta, int dphi)
		{
			// dtheta must divide 180 and dphi must divide 360, or the last band or column is left
			// open.
			XYZ p[] = new XYZ[4];
		 	int n = 0;
			int theta = 0;
		 	int phi = 0;
		 	
		 	// vectors to store temporary values of vertices
		 	Vector<Float> texVertexVector = new Vector<Float>();

		 	// vectors to store temporary values of texture coordinates
		 	Vector<Float> textureVector = new Vector<Float>();
		 
		 	// Build up the lists of vertices 
		 	//
		 	// input	- 
		 	//			dTheta - change in latitude in degrees to advance with each step
		 	//			dPhi - change in longitude in degrees to advance with each step
		 	// local - 
		 	//			XYZ p[] - list of vertices used as source point pattern in construction sphere
		 	//			int n - 2 at the poles, where only 3 points form a triangle
		 	// output->	texVertexVector - fills up with vertex points
		 	//			textureVector - fills up with texture map coordinates for each vertex
		 	//
		 	for(theta = -90; theta <= 90  - dtheta; theta += dtheta)
		 	{
		 		for(phi = 0; phi <= 360 - dphi; phi += dphi)
		 		{
		 			// n ends as the index of the last filled point: 2 means a pole triangle, 3
		 			// means a quad.
		 			n=0;
		 
		 			// Build up vertex positions for each point in spherical coordinates
		 			//
		 			// point 1: x=r*cos(theta)*cos(phi);
		 			//			y=r*cos(theta)*sin(phi);
		 			//			z=r*sin(theta);
		 			//
		 		    // Given vertex points [0: 1: 2: 3: ] 
		 		    //				equivalent to [theta, phi: theta+dth, phi: theta+dth, phi+dp: theta, phi+dp]
		 		    // at a pole one of the last two points is dropped.
		 			//
		 			p[n] = new XYZ(0, 0, 0);
		 			p[n].x = (float) (Math.cos(Math.toRadians(theta)) * Math.cos(Math.toRadians(phi)));
		 			p[n].y = (float) (Math.cos(Math.toRadians(theta)) * Math.sin(Math.toRadians(phi)));
		 			p[n].z = (float) (Math.sin(Math.toRadians(theta)));
		 			n++;
		 			
		 			p[n] = new XYZ(0, 0, 0);
		 			p[n].x = (float) (Math.cos(Math.toRadians(theta+dtheta)) * Math.cos(Math.toRadians(phi)));
		 			p[n].y = (float) (Math.cos(Math.toRadians(theta+dtheta)) * Math.sin(Math.toRadians(phi)));
		 			p[n].z = (float) (Math.sin(Math.toRadians(theta+dtheta)));
		 			// if triangle 3 points in this case.
		 			if(theta<90-dtheta){
		 				n++;
		 				p[n] = new XYZ(0, 0, 0);
		 				p[n].x = (float) (Math.cos(Math.toRadians(theta+dtheta)) * Math.cos(Math.toRadians(phi+dphi)));
		 				p[n].y = (float) (Math.cos(Math.toRadians(theta+dtheta)) * Math.sin(Math.toRadians(phi+dphi)));
		 				p[n].z = (float) (Math.sin(Math.toRadians(theta+dtheta)));
		 			}
		 			
		 			// add fourth point of square
		 			if(theta>(-90) && theta < 90 ){
		 				n++;
		 				p[n] = new XYZ(0, 0, 0);
		 				p[n].x = (float) (Math.cos(Math.toRadians(theta)) * Math.cos(Math.toRadians(phi+dphi)));
		 				p[n].y = (float) (Math.cos(Math.toRadians(theta)) * Math.sin(Math.toRadians(phi+dphi)));
		 				p[n].z = (float) (Math.sin(Math.toRadians(theta)));
		 			}
		 			
		 			
		 			if(n==2){ // triangle construction
		 				// vertices are stored as (y, -z, x)
		 				texVertexVector.add(p[0].y);
		 				// Mapping (x, y, z) to (y, -z, x) puts the poles on the GL y axis. At
		 				// theta -90, z is -1 and becomes y +1, with v 0, the first row of the
		 				// bitmap.
		 				texVertexVector.add(-p[0].z);
		 				texVertexVector.add(p[0].x);
		 				
		 				// u falls as phi grows: phi 0 gives 1.0 and phi 90 gives 0.75. v =
		 				// (theta+90)/180: theta -90 gives 0 and theta 0 gives 0.5.
		 				textureVector.add((float) (360 - phi) / 360);
		 				textureVector.add((float) (theta + 90) / 180);
		 				
		 				texVertexVector.add(p[1].y);
		 				texVertexVector.add(-p[1].z);
		 				texVertexVector.add(p[1].x);
		 				
		 				textureVector.add((float) (360 - phi) / 360);
		 				textureVector.add((float) (theta + 90 + dtheta) / 180);      
		 				
		 				if(theta<90-dtheta){
		 					texVertexVector.add(p[2].y);
		 					texVertexVector.add(-p[2].z);
		 					texVertexVector.add(p[2].x);
		 					
		 					textureVector.add((float) (360 - (phi + dphi)) / 360);
		 					textureVector.add((float) (theta + 90 + dtheta) / 180);      
		 				}else{
		 					// At the top pole p[2] lies on the theta ring, not the pole ring, so v
		 					// uses theta, not theta+dtheta.
		 					texVertexVector.add(p[2].y);
		 					texVertexVector.add(-p[2].z);
		 					texVertexVector.add(p[2].x);
		 					textureVector.add((float) (360 - (phi + dphi)) / 360);
		 					textureVector.add((float) (theta + 90 ) / 180);
		 				}
		 				
		 			}
		 			else{ // square construction, two triangles
		 				
		 				// vertices are stored as (y, -z, x)
		 				texVertexVector.add(p[0].y);
		 				// The quad is split into (p0, p1, p2) and (p0, p2, p3), keeping the same
		 				// winding for both halves.
		 				texVertexVector.add(-p[0].z);
		 				texVertexVector.add(p[0].x);
		 				
		 				textureVector.add((float) (360 - phi) / 360);
		 				textureVector.add((float) (theta + 90) / 180);
		 				
		 				texVertexVector.add(p[1].y);
		 				texVertexVector.add(-p[1].z);
		 				texVertexVector.add(p[1].x);
		 				
		 				textureVector.add((float) (360 - phi) / 360);
		 				textureVector.add((float) (theta + 90 + dtheta) / 180);      
		 				
		 				texVertexVector.add(p[2].y);
		 				texVertexVector.add(-p[2].z);
		 				texVertexVector.add(p[2].x);
		 				
		 				textureVector.add((float) (360 - (phi + dphi)) / 360);
		 				textureVector.add((float) (theta + 90 + dtheta) / 180);      
		 				
		 				texVertexVector.add(p[0].y);
		 				texVertexVector.add(-p[0].z);
		 				texVertexVector.add(p[0].x);
		 				
		 				textureVector.add((float) (360 - phi) / 360);
		 				textureVector.add((float) (theta + 90) / 180);
		 				
		 				texVertexVector.add(p[2].y);
		 				texVertexVector.add(-p[2].z);
		 				texVertexVector.add(p[2].x);
		 				
		 				textureVector.add((float) (360 - (phi + dphi)) / 360);
		 				textureVector.add((float) (theta + 90 + dtheta) / 180);      
		 				
		 				texVertexVector.add(p[3].y);
		 				texVertexVector.add(-p[3].z);
		 				texVertexVector.add(p[3].x);
		 				
		 				textureVector.add((float) (360 - (phi + dphi)) / 360);
		 				textureVector.add((float) (theta + 90) / 180);      
		 				
		 				
		 			}
		 		} // end for phi
		 	} // end for theta
		    
		 	// convert to primitive array
		    float[] texVertex = new float[texVertexVector.size()];
		    for(int i = 0; i < texVertexVector.size(); i++) {
		    	texVertex[i] = texVertexVector.get(i).floatValue();      
		    }
		    
	    	// convert to primitive array
		    float[] texture = new float[textureVector.size()];
		    for(int i = 0; i < textureVector.size(); i++) {
		    	texture[i] = textureVector.get(i).floatValue();      
		    }
		    
		    // The vertex buffer
	        ByteBuffer byteBuf = ByteBuffer.allocateDirect(texVertexVector.size() * 4);
	        byteBuf.order(ByteOrder.nativeOrder());
	        texVertexBufferSphere = byteBuf.asFloatBuffer();
	        texVertexBufferSphere.put(texVertex);
	        texVertexBufferSphere.position(0);
	 
	        // Allocate buffer for texture coordinates
	        byteBuf = ByteBuffer.allocateDirect(texture.length * 4);
	        byteBuf.order(ByteOrder.nativeOrder());
	        textureBufferSphere = byteBuf.asFloatBuffer();
	        textureBufferSphere.put(texture);
	        textureBufferSphere.position(0);
		}

		// vertex class
		class XYZ {
		    public float x, y, z; 
		    XYZ(float _x, float _y, float _z) {      
		   	 x = _x;
		   	 y = _y;
		   	 z = _z;
		    }   
		}
		
	}
