/*
 * Builds the race's 3D content: four racers (two in initPlayersAt), barricades, scenery for the
 * chosen track and the track mesh. Each racer's children[0] is textured with a horse image and
 * children[1] with a jockey image, both taken from imagePaths. Racers belong to the instance,
 * while barricades, scene and tracks are static, and buildScene and setupTracks reuse the last two
 * across calls. Choices come from GameBase settings such as betMode, playerImage and trackIndex,
 * and initPlayers writes the opponents' picks back to GameBase.rivalImages.
 */
import javax.microedition.m3g.Node;

class GameModels {
    SceneNode hero;
    SceneNode rival;
    SceneNode rival2;
    SceneNode rival3;
    static SceneNode barricade;
    static SceneNode barricade2;
    static SceneNode tracks;
    static SceneNode scene;

    /**
     * Indices 0..3 are jockey images and 4..7 horse images, so adding or subtracting 4 moves
     * between a matching pair, as initPlayersAt does.
     */
    static final String[] imagePaths = {"/Images/7s_GreenJockey.png", "/Images/7s_YellowJockey.png", "/Images/7s_OrangeJockey.png", "/Images/7s_MagendaJockey.png", "/7s_Horse_1.png", "/7s_Horse_2.png", "/7s_Horse_3.png", "/7s_Horse_4.png", "/Images/7s_Morning.png", "/Images/7s_Noon.png", "/Images/7s_Evening.png", "/Images/7s_Night.png"};

    void initPlayers() {
        if (!GameBase.betMode) {
            // Outside bet mode the hero has its own model and the rivals share the opponent model;
            // rival2 and rival3 are copies of rival, so that file is loaded once per call.
            hero = new SceneNode(ModelLoader.loadMeshesFromGroups("/Models/7s_HeroPlayer.m3g"));
            rival = new SceneNode(ModelLoader.loadMeshesFromGroups("/Models/7s_PlayerOpponent.m3g"));
            rival2 = new SceneNode(ModelLoader.duplicateNodes(rival));
            rival3 = new SceneNode(ModelLoader.duplicateNodes(rival));

            // The index arithmetic needs shuffledIndices(4) to yield 1..4 in some order, so 3 +
            // value picks horses 4..7 and every racer gets a different horse.
            int[] shuffled = GraphicsUtil.shuffledIndices(4);
            ModelLoader.applyTexture(rival.children[0], imagePaths[3 + shuffled[0]]);
            ModelLoader.applyTexture(rival2.children[0], imagePaths[3 + shuffled[1]]);
            ModelLoader.applyTexture(rival3.children[0], imagePaths[3 + shuffled[2]]);
            ModelLoader.applyTexture(hero.children[0], imagePaths[3 + shuffled[3]]);

            int[] jockeyIndices = GraphicsUtil.shuffledIndices(4);
            int slot = 1;
            SceneNode[] players = new SceneNode[4];
            players[0] = hero;
            players[1] = rival;
            players[2] = rival2;
            players[3] = rival3;

            // Give the opponents the jockey textures not taken by the player
            for (int i = 0; i < jockeyIndices.length; i++) {
                // playerImage must equal one of the four jockey indices so that exactly one is skipped
                // and slot ends at 4. If it matched none, a fourth opponent would be written and
                // players[4] would overflow.
                if ((jockeyIndices[i] - 1 != GameBase.playerImage)) {
                    // rivalImages[1..3] records the jockey image each opponent got; rivalImages[0] is left
                    // untouched.
                    GameBase.rivalImages[slot] = jockeyIndices[i] - 1;
                    ModelLoader.applyTexture(players[slot++].children[1], imagePaths[jockeyIndices[i] - 1]);
                }
            }

            // The hero's jockey is set from GameBase values through setTextureImage rather than
            // from imagePaths, which is why the loop above starts filling at slot 1.
            ModelLoader.setTextureImage(hero.children[1], 1, GameBase.playerImage);
            ModelLoader.setTextureImage(hero.children[1], 3, GameBase.rowOneColor);
            ModelLoader.setTextureImage(hero.children[1], 2, GameBase.rowThreeColor);
            ModelLoader.setTextureImage(hero.children[1], 0, GameBase.jockeyImage);

        } else {
            // In bet mode all four racers use the opponent model, copied from hero or rival
            // through duplicateNodes, so the hero is just one more racer.
            hero = new SceneNode(ModelLoader.loadMeshesFromGroups("/Models/7s_PlayerOpponent.m3g"));
            rival = new SceneNode(ModelLoader.duplicateNodes(hero));
            rival2 = new SceneNode(ModelLoader.duplicateNodes(rival));
            rival3 = new SceneNode(ModelLoader.duplicateNodes(rival));

            int[] shuffled = GraphicsUtil.shuffledIndices(4);
            // Here the jockeys are shuffled first, with value - 1 giving 0..3; the horses come
            // next from the loop, and the hero's horse comes from playerImage.
            ModelLoader.applyTexture(rival.children[1], imagePaths[shuffled[0] - 1]);
            ModelLoader.applyTexture(rival2.children[1], imagePaths[shuffled[1] - 1]);
            ModelLoader.applyTexture(rival3.children[1], imagePaths[shuffled[2] - 1]);
            ModelLoader.applyTexture(hero.children[1], imagePaths[shuffled[3] - 1]);

            int[] horseIndices = GraphicsUtil.shuffledIndices(4);
            int slot = 1;
            SceneNode[] players = new SceneNode[4];
            players[0] = hero;
            players[1] = rival;
            players[2] = rival2;
            players[3] = rival3;

            // Give the opponents the horse textures not taken by the player
            for (int i = 0; i < horseIndices.length; i++) {
                // This uses the same skipping rule, but playerImage is a horse index (4..7) here, so
                // rivalImages[1..3] holds horse indices in this mode.
                if ((horseIndices[i] + 3 != GameBase.playerImage)) {
                    GameBase.rivalImages[slot] = horseIndices[i] + 3;
                    ModelLoader.applyTexture(players[slot++].children[0], imagePaths[horseIndices[i] + 3]);
                }
            }

            // Only the hero's horse follows the player's choice; its jockey stays the random one
            // set above.
            ModelLoader.applyTexture(hero.children[0], imagePaths[GameBase.playerImage]);
        }

        // Both barricades come from the same file as children 0 and 1 and are reloaded on every
        // call, replacing the shared static nodes.
        barricade = new SceneNode(ModelLoader.loadAndDetachChild("/Models/7s_Barricade.m3g", 0));
        barricade2 = new SceneNode(ModelLoader.loadAndDetachChild("/Models/7s_Barricade.m3g", 1));
    }

    void initPlayersAt(int heroHorse, int rivalHorse) {
        if (!GameBase.betMode) {
            hero = new SceneNode(ModelLoader.loadMeshesFromGroups("/Models/7s_PlayerOpponent.m3g"));
            // Only hero and rival are rebuilt here; rival2 and rival3 keep whatever they held
            // before.
            rival = new SceneNode(ModelLoader.loadMeshesFromGroups("/Models/7s_PlayerOpponent.m3g"));

            // inputBuffer[0] picks the rival's number and inputBuffer[1] the hero's, each 0..3,
            // and + 4 gives the matching horse, so 2 gives horse 6 and jockey 2; heroHorse and
            // rivalHorse are read only in bet mode.
            ModelLoader.applyTexture(rival.children[0], imagePaths[GameBase.inputBuffer[0] + 4]);
            ModelLoader.applyTexture(hero.children[0], imagePaths[GameBase.inputBuffer[1] + 4]);
            ModelLoader.applyTexture(rival.children[1], imagePaths[GameBase.inputBuffer[0]]);
            ModelLoader.applyTexture(hero.children[1], imagePaths[GameBase.inputBuffer[1]]);

        } else {
            hero = new SceneNode(ModelLoader.loadMeshesFromGroups("/Models/7s_PlayerOpponent.m3g"));
            rival = new SceneNode(ModelLoader.loadMeshesFromGroups("/Models/7s_PlayerOpponent.m3g"));

            // heroHorse and rivalHorse must be horse indices 4..7, and - 4 picks the matching
            // jockey; for example, 6 gives 2.
            ModelLoader.applyTexture(hero.children[0], imagePaths[heroHorse]);
            ModelLoader.applyTexture(rival.children[0], imagePaths[rivalHorse]);
            ModelLoader.applyTexture(hero.children[1], imagePaths[heroHorse - 4]);
            ModelLoader.applyTexture(rival.children[1], imagePaths[rivalHorse - 4]);
        }

        barricade = new SceneNode(ModelLoader.loadAndDetachChild("/Models/7s_Barricade.m3g", 0));
        barricade2 = new SceneNode(ModelLoader.loadAndDetachChild("/Models/7s_Barricade.m3g", 1));
    }

    /**
     * The scene node is kept across calls and emptied rather than rebuilt. trackIndex 0..3 selects the
     * fencing and billboard variants and the skybox child of the same number; any other value
     * leaves the scene empty.
     */
    void buildScene() {
        Node[] groups = null;

        if (scene == null) {
            scene = new SceneNode(0);
        } else {
            scene.clearChildren();
        }

        // The cases differ only in the three arguments, which are used for both the fencing and
        // billboard files, and in the skybox child number.
        switch (GameBase.trackIndex) {
            case 0:
                groups = ModelLoader.loadGroupChildren("/Models/7s_Game_Fencing.m3g", 3, 2, 6);
                // setChildren installs the fencing groups, and the billboards and skybox are then
                // appended; only the first two billboard groups are added, and only groups[0] gets
                // applyBillsTexture.
                scene.setChildren(groups);
                groups = ModelLoader.loadGroupChildren("/Models/7s_BillBoards.m3g", 3, 2, 6);
                ModelLoader.applyBillsTexture(groups[0], 1, null);
                scene.addChild(groups[0]);
                scene.addChild(groups[1]);
                scene.addChild(ModelLoader.loadAndDetachChild("/Models/7s_Skybox.m3g", 0));
                break;

            case 1:
                groups = ModelLoader.loadGroupChildren("/Models/7s_Game_Fencing.m3g", 1, 3, 6);
                scene.setChildren(groups);
                groups = ModelLoader.loadGroupChildren("/Models/7s_BillBoards.m3g", 1, 3, 6);
                ModelLoader.applyBillsTexture(groups[0], 1, null);
                scene.addChild(groups[0]);
                scene.addChild(groups[1]);
                scene.addChild(ModelLoader.loadAndDetachChild("/Models/7s_Skybox.m3g", 1));
                break;

            case 2:
                groups = ModelLoader.loadGroupChildren("/Models/7s_Game_Fencing.m3g", 0, 5, 6);
                scene.setChildren(groups);
                groups = ModelLoader.loadGroupChildren("/Models/7s_BillBoards.m3g", 0, 5, 6);
                ModelLoader.applyBillsTexture(groups[0], 1, null);
                scene.addChild(groups[0]);
                scene.addChild(groups[1]);
                scene.addChild(ModelLoader.loadAndDetachChild("/Models/7s_Skybox.m3g", 2));
                break;

            case 3:
                groups = ModelLoader.loadGroupChildren("/Models/7s_Game_Fencing.m3g", 0, 4, 6);
                scene.setChildren(groups);
                groups = ModelLoader.loadGroupChildren("/Models/7s_BillBoards.m3g", 0, 4, 6);
                ModelLoader.applyBillsTexture(groups[0], 1, null);
                scene.addChild(groups[0]);
                scene.addChild(groups[1]);
                scene.addChild(ModelLoader.loadAndDetachChild("/Models/7s_Skybox.m3g", 3));
                break;
        }
    }

    void setupTracks() {
        // tracks is loaded once and cached in the static field; later calls only change which
        // children are enabled.
        if (tracks == null) {
            tracks = new SceneNode(ModelLoader.loadAndDetachChild("/Models/7s_Game_Tracks.m3g", 0));
        }

        // All three switches are turned off first so a previous track's setting never carries
        // over; track 0 then enables the first two and tracks 1..3 all three, while any other
        // trackIndex leaves them off.
        tracks.setChildEnabled(4, 0, false);
        tracks.setChildEnabled(4, 1, false);
        tracks.setChildEnabled(4, 2, false);

        switch (GameBase.trackIndex) {
            case 0:
                tracks.setChildEnabled(4, 0, true);
                tracks.setChildEnabled(4, 1, true);
                break;

            case 1:
            case 2:
            case 3:
                tracks.setChildEnabled(4, 0, true);
                tracks.setChildEnabled(4, 1, true);
                tracks.setChildEnabled(4, 2, true);
                break;
        }
    }

    /**
     * scene and tracks are kept so buildScene and setupTracks can reuse them; the racers and
     * barricades are rebuilt by the next initPlayers or initPlayersAt.
     */
    void clearModels() {
        this.hero = null;
        this.rival = null;
        this.rival2 = null;
        this.rival3 = null;
        barricade = null;
        barricade2 = null;
    }
}
