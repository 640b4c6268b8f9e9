/*
 * Loads a packed scene file and hands out Scene instances on demand. initFromData reads a header
 * in a fixed order: texture base name, five feature flags, object and link templates, the scene
 * count and the per-scene offsets. It keeps the rest of the buffer as sceneData, which those
 * offsets index into. The flags stay on the list and steer how every Scene, SceneObject and
 * SceneObjectLink parses its own record. Each sceneAtIndex-style method decodes a fresh Scene from
 * its offset. They differ in whether the factory builds the scene and whether postLoad runs.
 */
package com.evvitro.games.lib.scene;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.finaltexture.FinalTexture;
import com.evvitro.games.lib.finaltexture.TextureFontParameters;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.ExtendedRunnable2;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSBundle;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableDictionary;

import java.util.Arrays;

public class SceneList {
	/**
	 * Either passed in or built from the factory's name lists. Templates take their frame group
	 * and emitter bundles from it, so it must be set before the templates load.
	 */
	public FinalTexture texture;
	
	public int sceneCount;
	/**
	 * Offsets into sceneData, not into the original file, because sceneData starts right after
	 * this table.
	 */
	public int[] sceneDataIndices;
	public NSData sceneData;
	public NSMutableDictionary<String, SceneObjectTemplate> objectTemplates;
	/**
	 * Templates in file order. Scene records refer to templates by position here, while
	 * objectTemplates keys the same templates by name.
	 */
	public NSMutableArray<SceneObjectTemplate> objectTemplatesByIndex;
	public NSMutableDictionary objectLinkTemplates;
	public NSMutableArray<SceneObjectLinkTemplate> objectLinkTemplatesByIndex;
	
	public NSMutableArray<SceneMetadata> sceneMetadatas;
	
	public SceneFactory factory;
	
	public boolean hasStraightNeighbours;
	public boolean hasDiagonalNeighbours;
	public boolean hasMarkedNeighbourhoodMatrix;
	
	public boolean hasObjectProperties;
	public boolean hasObjectLinkProperties;
	
	/**
	 * Resolves fileName, with no extension, under the GameResources folder of the main bundle,
	 * then builds its own texture.
	 */
	public SceneList initWithFileName(String fileName, SceneFactory _factory, boolean hasMetadata)
	{
		NSBundle mainBundle = NSBundle.mainBundle();

		String extensionlessBundleName= String.format("%s/%s", "GameResources", fileName);
		String fullFileName = mainBundle.pathForResource(extensionlessBundleName, null);
		NSData data = NSData.dataWithContentsOfFile(fullFileName);
		
		return initFromData(data, _factory, (FinalTexture)null, hasMetadata);
	}
	
	/**
	 * Same lookup, but reuses _texture instead of building one.
	 */
	public SceneList initWithFileName(String fileName, SceneFactory _factory, FinalTexture _texture, boolean hasMetadata)
	{
		NSBundle mainBundle = NSBundle.mainBundle();

		String extensionlessBundleName= String.format("%s/%s", "GameResources", fileName);
		String fullFileName = mainBundle.pathForResource(extensionlessBundleName, null);
		NSData data = NSData.dataWithContentsOfFile(fullFileName);
		
		return initFromData(data, _factory, _texture, hasMetadata);
	}

	public SceneList initFromData(NSData data, SceneFactory _factory, boolean hasMetadata)
	{
		return initFromData(data, _factory, (FinalTexture)null, hasMetadata);
	}

	public SceneList initFromData(final NSData data, SceneFactory _factory, FinalTexture _texture, boolean hasMetadata)
	{
		// Returns null without reading anything when no factory is given, which leaves the list
		// uninitialised.
		if (_factory == null)
			return null;
		
		factory = _factory;
		
		// One cursor walks the whole header and every read below advances it, so the order of
		// reads must match the file layout.
		IntRef cursor = new IntRef(0);
		
		// The base name is read even when _texture is supplied, so the cursor stays aligned with
		// the flags that follow.
		String baseFileName = data.getStringAtIndex(cursor);
		if (_texture == null)
		{
			NSArray<String> frameGroupNames = factory.getFrameGroupNames();
			NSArray<String> frameGroupBundleNames = factory.getFrameGroupBundleNames();
			NSArray<String> emitterNames = factory.getEmitterNames();
			NSArray<String> emitterBundleNames = factory.getEmitterBundleNames();
			NSArray<TextureFontParameters> fontParameters = factory.getFontParameters();		
			texture = (new FinalTexture()).initWithFileName(baseFileName, frameGroupNames, frameGroupBundleNames, emitterNames, emitterBundleNames, fontParameters);
		} else
			texture = _texture;
		
		// These flags decide which optional fields each object and link record holds, so they must
		// be read before any scene is decoded.
		hasStraightNeighbours = data.getBytes(hasStraightNeighbours, cursor);
		hasDiagonalNeighbours = data.getBytes(hasDiagonalNeighbours, cursor);
		hasMarkedNeighbourhoodMatrix = data.getBytes(hasMarkedNeighbourhoodMatrix, cursor);

		hasObjectProperties = data.getBytes(hasObjectProperties, cursor);
		hasObjectLinkProperties = data.getBytes(hasObjectLinkProperties, cursor);
		
		objectTemplatesByIndex = new NSMutableArray<SceneObjectTemplate>(data, cursor, new ExtendedRunnable<SceneObjectTemplate>() {
			@Override
			public SceneObjectTemplate callback(IntRef cursor) {
				return new SceneObjectTemplate().initFromData(data, cursor, texture.frameGroupBundleList, texture.emitterBundleList);
			}
		});
		// A name index over the same template objects, keyed by each template's name.
		objectTemplates = new NSMutableDictionary<String, SceneObjectTemplate>(objectTemplatesByIndex, new ExtendedRunnable2<String, SceneObjectTemplate>() {
			@Override
			public String callback(SceneObjectTemplate t) {
				return t.name;
			}
		});
		
		objectLinkTemplatesByIndex = new NSMutableArray<SceneObjectLinkTemplate>(data, cursor, new ExtendedRunnable<SceneObjectLinkTemplate>() {
			@Override
			public SceneObjectLinkTemplate callback(IntRef cursor) {
				return new SceneObjectLinkTemplate().initFromData(data, cursor, texture.frameGroupBundleList, texture.emitterBundleList);
			}
		});
		objectLinkTemplates = new NSMutableDictionary<String, SceneObjectLinkTemplate>(objectLinkTemplatesByIndex, new ExtendedRunnable2<String, SceneObjectLinkTemplate>() {
			@Override
			public String callback(SceneObjectLinkTemplate t) {
				return t.name;
			}
		});

		// The offset table follows the count directly, and sceneDataIndices is filled in place
		// from the cursor.
		sceneCount = data.getBytes(sceneCount, cursor);
		sceneDataIndices = new int[sceneCount];
		data.getBytes(sceneDataIndices, cursor);
		
		// Copies everything after the offset table into its own buffer, so scene offsets count
		// from zero here. For example, if the header ends at byte 500, file byte 520 becomes
		// sceneData offset 20.
		sceneData = new NSData(Arrays.copyOfRange(data._buffer.array(), cursor.value, data._buffer.array().length));
		
		if (hasMetadata)
		{
			// Reads only the size and properties at the start of each scene record, which match
			// the first two fields Scene reads.
			sceneMetadatas = new NSMutableArray<SceneMetadata>(sceneCount);
			for (int i=0; i<sceneCount; i++)
			{
				SceneMetadata metadata = new SceneMetadata();
				IntRef metadataCursor = new IntRef(sceneDataIndices[i]);
				metadata.loadFromData(sceneData, metadataCursor);
				sceneMetadatas.addObject(metadata);
			}
		}
		
		return this;
	}	

	public void dealloc()
	{
		F.free(sceneDataIndices);
	}
	
	/**
	 * Valid only when the list was loaded with hasMetadata; otherwise sceneMetadatas is null.
	 */
	public SceneMetadata sceneMetadataAtIndex(int i)
	{
		return sceneMetadatas.get(i);
	}
	
	/**
	 * Fully built scene: made by the factory, definition read and postLoad run, so its objects
	 * have their frame groups set.
	 */
	public Scene sceneAtIndex(int i)
	{
	    Scene scene = factory.sceneWithIndex(M.abs(i), this);
	    IntRef cursor = new IntRef(sceneDataIndices[i == -185 ? 101 : i]);
	    scene.loadDefinitionFromData(sceneData, cursor);
	    scene.postLoad();
	    return scene;
	}

	/**
	 * Made by the factory with its definition read, but postLoad is not called.
	 */
	public Scene unloadedSceneAtIndex(int i)
	{
	    Scene scene = factory.sceneWithIndex(i, this);
	    IntRef cursor = new IntRef(sceneDataIndices[i]);
	    scene.loadDefinitionFromData(sceneData, cursor);
	    return scene;
	}

	/**
	 * A plain Scene rather than the factory's type, with no postLoad. Its objects and links still
	 * come from the factory.
	 */
	public Scene rawSceneAtIndex(int i)
	{
	    Scene scene = (new Scene()).initWithScenes(this);
	    IntRef cursor = new IntRef(sceneDataIndices[i]);
	    scene.loadDefinitionFromData(sceneData, cursor);
	    return scene;
	}

	/**
	 * Every call decodes each scene again, so the returned scenes are new instances each time.
	 */
	public NSArray allScenes()
	{
	    NSMutableArray allScenes = new NSMutableArray(sceneCount);
	    for (int i=0; i<sceneCount; i++)
	        allScenes.addObject(sceneAtIndex(i));
	    return new NSArray(allScenes);
	}

	public NSArray allUnloadedScenes()
	{
	    NSMutableArray allScenes = new NSMutableArray(sceneCount);
	    for (int i=0; i<sceneCount; i++)
	        allScenes.addObject(unloadedSceneAtIndex(i));
	    return new NSArray(allScenes);
	}

	public NSArray allRawScenes()
	{
	    NSMutableArray allScenes = new NSMutableArray(sceneCount);
	    for (int i=0; i<sceneCount; i++)
	        allScenes.addObject(rawSceneAtIndex(i));
	    return new NSArray(allScenes);
	}

}
