/*
 * Central shared store for the brick breaker game's view setup, sounds, textures, fonts and
 * campaign and tombs menu pages, reached through the static sharedGameDataRef holder that
 * initWithViewController points at the new instance. Texture groups load and unload lazily in
 * pairs: the menu texture also builds both menu page lists, and the in-game texture prepares only
 * the images for the chosen paddle and ball. In both page arrays, index 0 is an overview page
 * whose chamber i-1 stands for detail page i, so most loops start at 1.
 * recalculateDifficultiesAndChambers derives per-difficulty progress and the highest reachable
 * difficulty from the pages' chamber counts and player statistics.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.ui.CampaignMenuChamber;
import com.evvitro.games.brickbreaker.game.core.ui.CampaignMenuPage;
import com.evvitro.games.brickbreaker.game.core.ui.CampaignMenuPageFactory;
import com.evvitro.games.engine.core.U;
import com.evvitro.games.lib.finaltexture.FinalTexture;
import com.evvitro.games.lib.finaltexture.TextureFontParameters;
import com.evvitro.games.lib.interop.CGSize;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.FixedPoint;
import com.evvitro.games.lib.interop.GLKViewController;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSBundle;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSString;
import com.evvitro.games.lib.interop.ObjectRef;
import com.evvitro.games.lib.interop.dispatch_once_t;
import com.evvitro.games.lib.scene.SceneList;
import com.evvitro.games.lib.sound.SoundList;
import com.evvitro.games.lib.texture.TextureFont;
import com.evvitro.games.lib.texture.TextureImage;
import com.evvitro.games.lib.util.Util;

import java.util.Locale;

public class GameData
{
    /**
     * Holder for the shared instance; it is created inside sharedGameDataRef and its value is set
     * by initWithViewController.
     */
    static ObjectRef<GameData> gameDataRef;
    /**
     * Token handed to F.dispatch_once so the holder is built through that call rather than on each
     * access.
     */
    static dispatch_once_t onceToken = new dispatch_once_t();
    /**
     * Callers get the holder itself, so they see whichever instance initWithViewController stored
     * last.
     */
    public static ObjectRef<GameData> sharedGameDataRef() {
        F.dispatch_once(onceToken, new ExtendedRunnable<Object>() {
                @Override
                public void callback() {
                    gameDataRef = new ObjectRef<GameData>();
                }
            });
        return gameDataRef;
    }

    /**
     * The result depends on initWithViewController having stored an instance in the holder first.
     */
    public static GameData sharedGameData() {
        return GameData.sharedGameDataRef().value;
    }

    public GLKViewController viewController;
    public CGSize viewSize = new CGSize();
    public CGSize viewPadding = new CGSize();
    public SoundList sounds;
    /**
     * GL program id picked in initWithViewController from the hqMode flag.
     */
    public int tombsGLProgram;

    public FinalTexture menuTexture;
    public FinalTexture inGameTexture;
    public FinalTexture shopTexture;
    public FinalTexture tabletTexture;

    /**
     * Shared by the menu and in-game textures: whichever of the two loaded last supplies the font,
     * and unloading either one clears both fields.
     */
    public TextureFont baseFont;
    public TextureFont bonusFont;

    /**
     * Difficulty index 0 to 2 that the campaign queries use; recalculateDifficultiesAndChambers
     * changes it during its passes and restores it at the end.
     */
    public int campaignSelectedDifficulty;
    /**
     * Highest difficulty the player can reach, derived in recalculateDifficultiesAndChambers.
     */
    public int campaignMaxDifficulty;
    /**
     * One entry per difficulty: x counts finished normal plus special chambers, y holds the total
     * chamber count across detail pages.
     */
    public FixedPoint campaignDifficultyProgresses[];
    /**
     * Index 0 is the overview page; pages 1 and up hold the playable chambers.
     */
    public NSArray<com.evvitro.games.brickbreaker.game.core.ui.CampaignMenuPage> campaignMenuPages;
    /**
     * Filled only by campaignRecalculatePlayedChambers, for the selected difficulty.
     */
    public NSMutableArray<com.evvitro.games.brickbreaker.game.core.ui.CampaignMenuChamber> playedNormalChambers;
    public NSMutableArray<com.evvitro.games.brickbreaker.game.core.ui.CampaignMenuChamber> playedSpecialChambers;
    public SceneList campaignMenuPageList;
    public SceneList tombsLevels;
    public SceneList tombsMenuPageList;
    public NSArray<TombsMenuPage> tombsMenuPages;

    /**
     * Must run before the shared accessors are used, since it is the only place that stores an
     * instance in the holder.
     */
    public GameData initWithViewController(GLKViewController vc, CGSize viewSize, CGSize viewPadding, boolean hqMode)
    {
        sharedGameDataRef().value = this;

        viewController = vc;
        this.viewSize = viewSize.copy();
        this.viewPadding = viewPadding;

        // Three entries, matching the difficulty indices 0, 1 and 2 used by the recalculation
        // loops.
        campaignDifficultyProgresses = U.createFixedPointArray(3, true);

        // When hqMode is false, the fixed program id 16 is used instead of the lighting program.
        tombsGLProgram = ((hqMode) ? (Core.PROGRAM_TEXTURE_LIGHTING_GLOBAL) : (16));

        // Locale.US keeps the formatted path "GameResources/AllSounds.snd" independent of the
        // device locale.
        NSString allSoundsFilePath = new NSString(NSBundle.mainBundle().pathForResource(String.format(Locale.US, "%s/AllSounds.snd", "GameResources"), null));
        sounds = new SoundList().initFromFile(allSoundsFilePath);
        // Sounds are loaded right away, unlike textures, which load only when a screen asks for
        // them.
        sounds.loadSounds();

        return this;
    }

    /**
     * Each unload method returns at once when its texture is null, so textures that were never
     * loaded are skipped here.
     */
    public void dealloc()
    {

        F.free(campaignDifficultyProgresses);
        unloadMenuTexture();
        unloadShopTexture();
        unloadTabletTexture();
        unloadInGameTexture();
    }

    /**
     * Looks up the overview chamber for a detail page: pageIndex 1 reads overview chamber 0,
     * pageIndex 3 reads chamber 2. pageIndex must be 1 or more.
     */
    public int campaignDisplayIndexOfPageIndex(int pageIndex)
    {
        return campaignMenuPages.get(0).chambers.get((pageIndex - 1)).properties.intForKey("DisplayedSubPageIndex");
    }

    /**
     * Checks detail pages from 1 upward against their first and last chamber indices and returns
     * the first page that matches. 0, the overview index, means no page matched.
     */
    public int campaignPageOfChamberIndex(int chamberIndex)
    {
        for (int i = 1; i < campaignMenuPages.count(); ++i)
        {
            if (Util.inRange(chamberIndex, campaignMenuPages.get(i).chambers.get(0).chamberIndex(), campaignMenuPages.get(i).chambers.lastObject().chamberIndex()))
                return i;
        }
        return 0;
    }

    /**
     * Reflects the last campaignRecalculatePlayedChambers run, so it follows the difficulty
     * selected at that time.
     */
    public boolean campaignAnyPlayedSpecialLevels()
    {
        return playedSpecialChambers.count() != 0;
    }

    /**
     * Only campaignSelectedDifficulty is checked, and the overview page is skipped. With no detail
     * pages the result is true.
     */
    public boolean campaignAreAllNormalLevelsFinished()
    {

        for (int i = 1; i < campaignMenuPages.count(); ++i)
        {
            if (campaignMenuPages.get(i).unfinishedNormalChamberCount[campaignSelectedDifficulty] > 0)
                return false;
        }
        return true;
    }

    /**
     * Picks from the list built by campaignRecalculatePlayedChambers, so that list must exist and
     * should have entries; see campaignAnyPlayedSpecialLevels for the special list.
     */
    public int campaignRandomPlayedNormalLevel()
    {
        return playedNormalChambers.randomObject().chamberIndex();
    }

    public int campaignRandomPlayedSpecialLevel()
    {
        return playedSpecialChambers.randomObject().chamberIndex();
    }

    /**
     * Detail pages rebuild their chambers and then recalculate, and only after that are the
     * overview chambers rebuilt.
     */
    public void campaignRebuildChamberFrames()
    {
        for (int i = 1; i < campaignMenuPages.count(); ++i)
        {
            for (com.evvitro.games.brickbreaker.game.core.ui.CampaignMenuChamber chamber : campaignMenuPages.get(i).chambers)
                chamber.rebuildFrames();
            campaignMenuPages.get(i).recalculateChambers();
        }
        for (com.evvitro.games.brickbreaker.game.core.ui.CampaignMenuChamber chamber : campaignMenuPages.get(0).chambers)
        {
            chamber.rebuildFrames();
        }


    }

    /**
     * Fresh lists replace the old ones, so chambers from an earlier difficulty never carry over.
     */
    public void campaignRecalculatePlayedChambers()
    {
        playedNormalChambers = new NSMutableArray<com.evvitro.games.brickbreaker.game.core.ui.CampaignMenuChamber>();
        playedSpecialChambers = new NSMutableArray<com.evvitro.games.brickbreaker.game.core.ui.CampaignMenuChamber>();

        for (int i = 1; i < campaignMenuPages.count(); ++i)
        {
            for (com.evvitro.games.brickbreaker.game.core.ui.CampaignMenuChamber chamber : campaignMenuPages.get(i).chambers)
            {
                // Chambers that are special are kept even when not playable; only chambers that
                // are neither special nor playable are skipped.
                if (!chamber.isSpecial && !chamber.isPlayable)
                    continue;
                // Play counts come from the profile's campaign statistics for the selected
                // difficulty and this chamber.
                int timesPlayed = Profile.sharedProfile().levelStatisticsOfGameMode(Enums.GameMode.gmCampaign, campaignSelectedDifficulty, chamber.chamberIndex()).timesPlayed;
                if (timesPlayed == 0)
                    continue;
                if (chamber.isSpecial)
                    playedSpecialChambers.addObject(chamber);
                else
                    playedNormalChambers.addObject(chamber);
            }
        }
    }

    /**
     * Works like campaignPageOfChamberIndex but on the tombs pages; 0 again means no detail page
     * contains the index.
     */
    public int tombsPageOfChamberIndex(int levelIndex)
    {
        for (int i = 1; i < tombsMenuPages.count(); ++i)
        {
            if (Util.inRange(levelIndex, tombsMenuPages.get(i).chambers.get(0).chamberIndex(), tombsMenuPages.get(i).chambers.lastObject().chamberIndex()))
                return i;
        }
        return 0;
    }

    /**
     * Runs up to three passes over the detail pages and keeps the one with the smallest distance.
     * Each later pass runs only if the earlier ones found nothing, and page 1 is the final
     * fallback.
     */
    public int tombsIndexOfClosestPlayablePage()
    {

        // Sentinel starting distance: a page is chosen only if its distance is below it. distance
        // changes only when a page is picked, so later passes still start from this value.
        int distance = 1000000;
        int selectedIndex = 0;

        NSArray chambers = tombsMenuPages.get(0).chambers;
        int keyCount = Profile.sharedProfile().currentKeyCount();

        for (int i = 1; i < tombsMenuPages.count(); ++i)
        {
            // Pass one: pages whose overview chamber is highlighted. With highlighted pages 1, 2
            // and 3 at distances 5, 3 and 3, the strict less-than picks page 2, the first of the
            // tied lowest.
            if (((TombsMenuChamber) (chambers.get(i - 1))).isHighlighted && tombsMenuPages.get(i).distance < distance)
            {
                distance = tombsMenuPages.get(i).distance;
                selectedIndex = i;
            }
        }
        if (selectedIndex == 0)
        {
            for (int i = 1; i < tombsMenuPages.count(); ++i)
            {
                // Pass two: unlocked, not yet purchased pages that the player's current key count
                // can pay for.
                if (((TombsMenuChamber) (chambers.get(i - 1))).isUnlocked && !((TombsMenuChamber) (chambers.get(i - 1))).isPurchased)
                {
                    if (keyCount >= tombsMenuPages.get(i).keyCount && tombsMenuPages.get(i).distance < distance)
                    {
                        distance = tombsMenuPages.get(i).distance;
                        selectedIndex = i;
                    }
                }
            }
        }
        if (selectedIndex == 0)
        {
            for (int i = 1; i < tombsMenuPages.count(); ++i)
            {
                // Pass three drops the key check, so an unlocked, unpurchased page is chosen even
                // if the player cannot afford it yet.
                if (((TombsMenuChamber) (chambers.get(i - 1))).isUnlocked && !((TombsMenuChamber) (chambers.get(i - 1))).isPurchased)
                {
                    if (tombsMenuPages.get(i).distance < distance)
                    {
                        distance = tombsMenuPages.get(i).distance;
                        selectedIndex = i;
                    }
                }
            }
        }
        if (selectedIndex == 0)
            selectedIndex = 1;
        return selectedIndex;
    }

    /**
     * Same order as campaignRebuildChamberFrames: detail pages first, then the overview chambers.
     */
    public void tombsRebuildChamberFrames()
    {
        for (int i = 1; i < tombsMenuPages.count(); ++i)
        {
            for (TombsMenuChamber chamber : tombsMenuPages.get(i).chambers)
                chamber.rebuildFrames();
            tombsMenuPages.get(i).recalculateChambers();
        }
        for (TombsMenuChamber chamber : tombsMenuPages.get(0).chambers)
        {
            chamber.rebuildFrames();
        }


    }

    /**
     * Rebuilds all campaign progress and then reloads and refreshes the tombs levels and pages.
     * Needs both menu page lists, so it is called from loadMenuTexture only after they exist.
     */
    public void recalculateDifficultiesAndChambers()
    {
        int storedDifficulty = campaignSelectedDifficulty;
        // Index of the last of the three difficulties.
        int maxDifficulty = 2;

        campaignSelectedDifficulty = 0;
        // Clears x and y so repeated calls do not add onto earlier totals.
        for (int i = 0; i < 3; ++i)
        {
            campaignDifficultyProgresses[i].x = 0;
            campaignDifficultyProgresses[i].y = 0;
        }

        // Walks up from difficulty 0 and adds each visited difficulty's finished counts to its x.
        // It stops at the first difficulty that still has unfinished normal chambers, or at the
        // last difficulty. Example: if difficulty 0 has none left and difficulty 1 has some, the
        // loop ends with 1 selected.
        while (true)
        {

            int sum = 0;
            for (int i = 1; i < campaignMenuPages.count(); ++i)
            {
                // Page counts are recalculated while campaignSelectedDifficulty holds the
                // difficulty being counted.
                campaignMenuPages.get(i).recalculateChambers();
                campaignDifficultyProgresses[campaignSelectedDifficulty].x += campaignMenuPages.get(i).finishedNormalChamberCount[campaignSelectedDifficulty] + campaignMenuPages.get(i).finishedSpecialChamberCount[campaignSelectedDifficulty];
                sum += campaignMenuPages.get(i).unfinishedNormalChamberCount[campaignSelectedDifficulty];
            }

            //move on while the current difficulty has no unfinished normal chambers left
            if (sum == 0 && campaignSelectedDifficulty < maxDifficulty)
                campaignSelectedDifficulty++;
            else
                break;
        }

        // The first difficulty with unfinished work, or the last one, is reachable at least.
        campaignMaxDifficulty = campaignSelectedDifficulty;

        // Harder difficulties still get their x totals. Any difficulty with at least one finished
        // normal chamber raises the maximum, so continuing from the earlier example, a finished
        // normal chamber at difficulty 2 makes the maximum 2.
        while (campaignSelectedDifficulty < maxDifficulty)
        {

            campaignSelectedDifficulty++;
            int sum = 0;
            for (int i = 1; i < campaignMenuPages.count(); ++i)
            {
                campaignMenuPages.get(i).recalculateChambers();
                campaignDifficultyProgresses[campaignSelectedDifficulty].x += campaignMenuPages.get(i).finishedNormalChamberCount[campaignSelectedDifficulty] + campaignMenuPages.get(i).finishedSpecialChamberCount[campaignSelectedDifficulty];
                sum += campaignMenuPages.get(i).finishedNormalChamberCount[campaignSelectedDifficulty];
            }
            if (sum > 0)
                campaignMaxDifficulty = campaignSelectedDifficulty;
        }
        // Restores the caller's selection, which the two loops above overwrote.
        campaignSelectedDifficulty = storedDifficulty;

        for (int i = 1; i < campaignMenuPages.count(); ++i)
        {
            // y counts every chamber on the detail pages, normal and special, the same as what x
            // counts as finished.
            campaignDifficultyProgresses[0].y += campaignMenuPages.get(i).chambers.count();
            for (com.evvitro.games.brickbreaker.game.core.ui.CampaignMenuChamber chamber : campaignMenuPages.get(i).chambers)
                chamber.rebuildFrames();
        }
        // The chamber total does not depend on difficulty, so difficulties 1 and 2 reuse the
        // difficulty 0 value.
        for (int i = 1; i < 3; ++i)
        {
            campaignDifficultyProgresses[i].y = campaignDifficultyProgresses[0].y;
        }
        //Recalc overview
        for (com.evvitro.games.brickbreaker.game.core.ui.CampaignMenuChamber chamber : campaignMenuPages.get(0).chambers)
            chamber.rebuildFrames();

        // Runs after storedDifficulty is restored, so the played lists match the caller's
        // difficulty.
        campaignRecalculatePlayedChambers();

        // The tombs scene file name comes from Core.gameModeScenes for the tombs mode, under the
        // GameResources folder.
        NSData tombsLevelFileData = NSData.dataWithContentsOfFile(NSBundle.mainBundle().pathForResource(NSString.stringWithFormat("%s/%s", "GameResources", Core.gameModeScenes[Enums.GameMode.gmTombs.value]), null));
        // Replaces any earlier tombsLevels list with one freshly built from the file data.
        tombsLevels = new SceneList().initFromData(tombsLevelFileData, new SceneFactory().initWithViewController(viewController, viewSize, viewPadding.height, Enums.GameMode.gmTombs), true);
        for (int i = 1; i < tombsMenuPages.count(); ++i)
        {
            // Unlike the campaign pages, tombs detail pages recalculate before their chambers
            // rebuild frames.
            tombsMenuPages.get(i).recalculateChambers();
            for (TombsMenuChamber chamber : tombsMenuPages.get(i).chambers)
                chamber.rebuildFrames();
        }

        for (TombsMenuChamber chamber : tombsMenuPages.get(0).chambers)
            chamber.rebuildFrames();

        // The overview page recalculates last, after its chambers are rebuilt.
        tombsMenuPages.get(0).recalculateChambers();

    }

    /**
     * Does nothing if the menu texture is already loaded. Otherwise it builds the texture, both
     * fonts and both menu page lists.
     */
    public void loadMenuTexture()
    {
        if (menuTexture != null)
            return;

        menuTexture = new FinalTexture();
        menuTexture = menuTexture.initWithFileName("MenuTextures.tx", new NSArray<String>(new String[]{"Backgrounds", "Campaign-Tunnel-TB", "Menu-CampaignPageThumbnails", "Menu-Elements", "Menu-LaunchBonusVeins", "Menu-TombsPageThumbnails"}), new NSArray<String>(), new NSArray<String>(new String[]{"Campaign-ActiveCheckpoint", "Campaign-ChamberLock", "Campaign-ChamberUnlock1", "Campaign-ChamberUnlock2", "General-Accomplishment", "General-Accomplishment-Independent", "General-ActivityIndicator", "Main-GameMode-Unlock", "Main-Gift-Ready1", "Main-Gift-Ready2", "Main-Gift-Remove", "Main-Mine-Wagon", "MetaUpgrade-Lightning", "MetaUpgrade-Rack1", "MetaUpgrade-Rack2", "MetaUpgrade-Smoke", "MetaUpgrade-Spend-Container-Lightning", "MetaUpgrade-Spend-Container-Smoke", "MetaUpgrade-Spend-Energy", "MetaUpgrade-Spend-Explosion1", "MetaUpgrade-Spend-Explosion2", "MetaUpgrade-Spend-Explosion3", "Missions-RewardActivation", "Reward-GoldAndKey", "Reward-MetaUpgradePoint", "Tombs-ActiveCheckpoint", "Tombs-ChamberLock", "Tombs-ChamberUnlock1", "Tombs-ChamberUnlock2", "Upgrades-Upgrade"}), new NSArray<String>(new String[]{"LaunchBonus-Veins"}), new NSArray<TextureFontParameters>(new TextureFontParameters[]{new TextureFontParameters().initWithFrameGroupName("Menu-FontBase", 0, 2, 2), new TextureFontParameters().initWithFrameGroupName("Menu-FontBonus", 0, 6, 6)}));
        // Font positions follow the order of the TextureFontParameters array: base at 0, bonus at
        // 1.
        baseFont = menuTexture.fonts.get(0);
        baseFont.paragraphSpace = -2;

        bonusFont = menuTexture.fonts.get(1);
        bonusFont.paragraphSpace = -2;

        // Only the "Fonts" image and images starting with "Menu-Global-Elements" are prepared
        // here. Mode-specific menu images wait for loadMenuTextureForGameMode.
        for (TextureImage image : menuTexture.texture.textureImages)
        {
            if ((image.name.equals("Fonts")) || image.name.startsWith("Menu-Global-Elements"))
                image.prepareLoad();
        }


        campaignMenuPageList = new SceneList().initWithFileName("Menu-Campaign.sc", new com.evvitro.games.brickbreaker.game.core.ui.CampaignMenuPageFactory().initWithViewController(viewController, viewSize, viewPadding.height), menuTexture, false);
        campaignMenuPages = campaignMenuPageList.allUnloadedScenes();
        // Detail pages get postLoad before overview page 0, and the tombs list below follows the
        // same order.
        for (int i = 1; i < campaignMenuPages.count(); ++i)
            campaignMenuPages.get(i).postLoad();
        campaignMenuPages.get(0).postLoad();
        tombsMenuPageList = new SceneList().initWithFileName("Menu-Tombs.sc", new TombsMenuPageFactory().initWithViewController(viewController, viewSize, viewPadding), menuTexture, false);
        tombsMenuPages = tombsMenuPageList.allUnloadedScenes();
        for (int i = 1; i < tombsMenuPages.count(); ++i)
            tombsMenuPages.get(i).postLoad();
        tombsMenuPages.get(0).postLoad();

        // Recalculation reads profile statistics and both page lists, so it runs only when the
        // profile has campaign and tombs packs.
        if (Profile.sharedProfile().campaignPackCount > 0 && Profile.sharedProfile().tombsPackCount > 0)
            recalculateDifficultiesAndChambers();

    }

    /**
     * Drops the page lists and played chamber lists along with the texture. The campaign and tombs
     * queries need the menu texture loaded again before they are used.
     */
    public void unloadMenuTexture()
    {
        if (menuTexture == null)
            return;
        menuTexture.texture.prepareUnloadTextureImages();
        menuTexture = null;
        // Both fonts are cleared even if the in-game texture loaded them later.
        baseFont = null;
        bonusFont = null;

        playedNormalChambers = null;
        playedSpecialChambers = null;
        campaignMenuPages = null;
        campaignMenuPageList = null;
        tombsMenuPages = null;
        tombsMenuPageList = null;
    }

    /**
     * Needs menuTexture loaded; prepares every image whose name starts with "Menu-<mode
     * name>-Elements", taking the mode name from Core.gameModeNames.
     */
    public void loadMenuTextureForGameMode(Enums.GameMode gameMode)
    {
        for (TextureImage image : menuTexture.texture.textureImages)
        {
            if (image.name.startsWith(String.format("Menu-%s-Elements", Core.gameModeNames[gameMode.value])))
                image.prepareLoad();
        }
    }

    /**
     * Counterpart of loadMenuTextureForGameMode, matching the same name prefix.
     */
    public void unloadMenuTextureForGameMode(Enums.GameMode gameMode)
    {
        for (TextureImage image : menuTexture.texture.textureImages)
        {
            if (image.name.startsWith(String.format("Menu-%s-Elements", Core.gameModeNames[gameMode.value])))
                image.prepareUnload();
        }
    }

    /**
     * Does nothing if already loaded; otherwise it prepares all of the shop texture's images.
     */
    public void loadShopTexture()
    {
        if (shopTexture != null)
            return;

        shopTexture = new FinalTexture();
        shopTexture = shopTexture.initWithFileName("ShopTextures.tx", new NSArray<String>(new String[]{"Shop-Elements"}), null, null, null, null);
        shopTexture.texture.prepareLoadTextureImages();
    }

    public void unloadShopTexture()
    {
        if (shopTexture == null)
            return;
        shopTexture.texture.prepareUnloadTextureImages();
        shopTexture = null;
    }

    /**
     * Same pattern as loadShopTexture, for the tablet texture file.
     */
    public void loadTabletTexture()
    {
        if (tabletTexture != null)
            return;

        tabletTexture = new FinalTexture();
        tabletTexture = tabletTexture.initWithFileName("TabletTextures.tx", new NSArray<String>(new String[]{"Tablets"}), null, null, null, null);
        tabletTexture.texture.prepareLoadTextureImages();
    }

    public void unloadTabletTexture()
    {
        if (tabletTexture == null)
            return;
        tabletTexture.texture.prepareUnloadTextureImages();
        tabletTexture = null;
    }

    /**
     * Does nothing if the in-game texture is already loaded, so the paddle and ball arguments are
     * then ignored; the replace methods below switch types on a loaded texture.
     */
    public void loadInGameTextureForPaddleType(Enums.PaddleType paddleType, Enums.PaddleShape paddleShape, Enums.BallType ballType)
    {
        if (inGameTexture != null)
            return;

        inGameTexture = new FinalTexture();
        inGameTexture = inGameTexture.initWithFileName("MainTextures.tx", new NSArray<String>(new String[]{"Effects", "LevelObjects-Ball-Samples", "LevelObjects-Key", "LevelObjects-PowerUps", "LevelObjects-Tablet", "Menu-Elements", "UI-Elements"}), new NSArray<String>(new String[]{"LevelObjects-Ball-BaseType-Ancient-Campaign", "LevelObjects-Ball-BaseType-Ancient-Tombs", "LevelObjects-Ball-BaseType-Fiery", "LevelObjects-Ball-BaseType-Icy", "LevelObjects-Ball-BaseType-Lightning", "LevelObjects-Ball-BaseType-Overload", "LevelObjects-Ball-BaseType-Persistent", "LevelObjects-Ball-BaseType-Plain", "LevelObjects-Ball-BaseType-Split", "LevelObjects-Ball-DestructionEffect-Fiery", "LevelObjects-Ball-DestructionEffect-Icy", "LevelObjects-Ball-DestructionEffect-Lightning", "LevelObjects-Ball-DestructionEffect-Overload", "LevelObjects-Ball-DestructionEffect-Massive", "LevelObjects-Ball-DestructionEffect-Spiky", "LevelObjects-Ball-DestructionEffect-Lava", "LevelObjects-Paddle-Plain-HalfArc", "LevelObjects-Paddle-Plain-FullArc", "LevelObjects-Paddle-Fiery-HalfArc", "LevelObjects-Paddle-Fiery-FullArc", "LevelObjects-Paddle-Icy-HalfArc", "LevelObjects-Paddle-Icy-FullArc", "LevelObjects-Paddle-Lightning-HalfArc", "LevelObjects-Paddle-Lightning-FullArc", "LevelObjects-Paddle-Overload-HalfArc", "LevelObjects-Paddle-Overload-FullArc"}), new NSArray<String>(new String[]{"Ball-Effect-Collision", "Ball-Effect-Detonate", "Ball-Effect-Regain-Arrive", "Ball-Effect-Regain-Trail", "Collectable-Key-Acquire", "Collectable-Tablet-Acquire", "General-Accomplishment-Independent", "GoldMultiplier-Acquire1", "GoldMultiplier-Acquire2", "Missions-RewardActivation", "UI-ActivityIndicator", "UI-LevelGroupFinished", "UI-MissionCriteriaMet"}), new NSArray<String>(new String[]{"Ball-Effect-ExtraGold", "Ball-Effect-Fiery", "Ball-Effect-Icy", "Ball-Effect-Lightning", "Ball-Effect-Overload", "Ball-Effect-Massive", "Ball-Effect-Spiky", "Ball-Effect-Lava", "Ball-Sample", "Collectable-EnergyDroplet", "Collectable-Key", "Collectable-PowerUp", "Collectable-Tablet", "Level", "Paddle-Plain-HalfArc", "Paddle-Plain-FullArc", "Paddle-Fiery-HalfArc", "Paddle-Fiery-FullArc", "Paddle-Icy-HalfArc", "Paddle-Icy-FullArc", "Paddle-Lightning-HalfArc", "Paddle-Lightning-FullArc", "Paddle-Overload-HalfArc", "Paddle-Overload-FullArc"}), new NSArray<TextureFontParameters>(new TextureFontParameters[]{new TextureFontParameters().initWithFrameGroupName("UI-FontBase", 0, 2, 2), new TextureFontParameters().initWithFrameGroupName("UI-FontBonus", 0, 6, 6)}));
        // Replaces the menu fonts, because both textures share these two fields.
        baseFont = inGameTexture.fonts.get(0);
        baseFont.paragraphSpace = -2;

        bonusFont = inGameTexture.fonts.get(1);
        bonusFont.paragraphSpace = -2;

        for (TextureImage image : inGameTexture.texture.textureImages)
        {
            // images other than paddles and balls always load; of those only the selected types
            if (!image.name.startsWith("LevelObjects-Paddle-") && !image.name.startsWith("LevelObjects-Ball-"))
                image.prepareLoad();
            else if (image.name.equals(String.format(Locale.US, "LevelObjects-Paddle-%s-%s", Core.paddleTypeTextureNames[paddleType.value], Core.paddleShapeTextureNames[paddleShape.value])))
                image.prepareLoad();
            else if (image.name.equals(String.format(Locale.US, "LevelObjects-Paddle-%s-CannonProjectile", Core.paddleTypeTextureNames[paddleType.value])))
                image.prepareLoad();
            else if (image.name.equals(String.format(Locale.US, "LevelObjects-Ball-%s", Core.ballTypeTextureNames[ballType.value])))
                image.prepareLoad();
        }

    }

    /**
     * Needs the in-game texture loaded and both ball image names present in textureImagesByName.
     * The old image is released before the new one is prepared.
     */
    public void replaceInGameBallTypeTexture(Enums.BallType newBallType, Enums.BallType oldBallType)
    {
        inGameTexture.texture.textureImagesByName.get(String.format(Locale.US, "LevelObjects-Ball-%s", Core.ballTypeTextureNames[oldBallType.value])).prepareUnload();
        TextureImage image = inGameTexture.texture.textureImagesByName.get(String.format(Locale.US, "LevelObjects-Ball-%s", Core.ballTypeTextureNames[newBallType.value]));
        image.prepareLoad();
    }

    /**
     * The shape is kept and only the type changes: the old paddle and cannon projectile images are
     * released, then the new type's pair is prepared.
     */
    public void replaceInGamePaddleTypeTexture(Enums.PaddleType newPaddleType, Enums.PaddleType oldPaddleType, Enums.PaddleShape paddleShape)
    {
        inGameTexture.texture.textureImagesByName.get(String.format(Locale.US, "LevelObjects-Paddle-%s-%s", Core.paddleTypeTextureNames[oldPaddleType.value], Core.paddleShapeTextureNames[paddleShape.value])).prepareUnload();
        inGameTexture.texture.textureImagesByName.get(String.format(Locale.US, "LevelObjects-Paddle-%s-CannonProjectile", Core.paddleTypeTextureNames[oldPaddleType.value])).prepareUnload();
        inGameTexture.texture.textureImagesByName.get(String.format(Locale.US, "LevelObjects-Paddle-%s-%s", Core.paddleTypeTextureNames[newPaddleType.value], Core.paddleShapeTextureNames[paddleShape.value])).prepareLoad();
        inGameTexture.texture.textureImagesByName.get(String.format(Locale.US, "LevelObjects-Paddle-%s-CannonProjectile", Core.paddleTypeTextureNames[newPaddleType.value])).prepareLoad();
    }

    public void loadInGameBallSamplesTexture()
    {
        inGameTexture.texture.textureImagesByName.get("LevelObjects-BallSamples").prepareLoad();
    }

    /**
     * force calls unload on the image; otherwise the image goes through prepareUnload like the
     * other unload paths.
     */
    public void unloadInGameBallSamplesTextureForce(boolean force)
    {
        if (force)
            inGameTexture.texture.textureImagesByName.get("LevelObjects-BallSamples").unload();
        else
            inGameTexture.texture.textureImagesByName.get("LevelObjects-BallSamples").prepareUnload();
    }

    /**
     * Also clears baseFont and bonusFont, even if the menu texture is still loaded.
     */
    public void unloadInGameTexture()
    {
        if (inGameTexture == null)
            return;
        inGameTexture.texture.prepareUnloadTextureImages();
        inGameTexture = null;
        baseFont = null;
        bonusFont = null;
    }


}
