/**
 * A playing piece whose velocity (depthO, velY) is cos/sin(heading) * speed >> 8. Its try*
 * routines issue commands through issueCommand with a priority.
 */
public final class Piece {

    public int side;
    public int slot;
    public int number;
    public int role;
    public byte[] stats = new byte[6];
    public int frame;
    public int variant;
    public byte armorFlags;
    public String label;
    public static int impulseY2;
    public int flags;
    public int posX;
    public int posY;
    public int posZ;
    public int depthO;
    public int velY;
    public int speed;
    public int heading;
    private int deltaX;
    private int deltaY;
    public int targetDistance;
    public Piece leader;
    public boolean destroyed;
    public int animFlags;
    public static byte[] angleTable;
    private int aimAngle;
    private int aimSpeed;
    public int stateFlags;
    public int aimX;
    public int aimY;
    public int delay;
    private static Piece escortTarget;
    public byte gear;
    public int gainG;
    public AnimatedSprite abilities;
    /**
     * The sprite row, 0..4, set by chooseFrame and used by placeSprite.
     */
    private int channelCount = 2;
    private static byte[] coefBuffer;
    private static byte[] coefBuffer2;
    private static short[] shortTableA;
    private static short[] heightMap;
    public int state = -1;
    public int depthO2;
    public static final int[] frameOrder = new int[] { 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 10 };
    private static int cameraAngle;
    public int action;
    private int lockTimer;
    private Piece partner;
    private boolean locked;
    private static final int[] fillTable = new int[2];

    private boolean tryRam(int priority) {
        if (!isVisibleToPlayer()) {
            return false;
        }
        Piece piece = this;
        if (piece.abilities.hasAnimation(36)) {
            if (piece.abilities.hasAnimation(37)) {
                Effects.selectFrame(4);
                // The distance is measured from the piece's position two ticks ahead.
                if (Effects.depthValue <= 72 && Rng.distance(Effects.sourceX - piece.posX - 2 * piece.depthO, Effects.sourceY - piece.posY - 2 * piece.velY) < 240) {
                    piece.issueCommand(38, 20, priority);
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    private boolean tryAimedShot() {
        if (isVisibleToPlayer() && (stateFlags & 4) != 0) {
            int targetX;
            if (side == 0) {
                targetX = 13440;
            } else {
                targetX = -13440;
            }
            // Direction towards x = targetX, pushed away from the pieces of the slot range
            int dirX = 0;
            int dirY = 0;
            int targetDist;
            if ((targetDist = Rng.distance(targetX - Effects.targetX, Effects.targetY)) != 0) {
                // Together with the >> 8, 28928 / dist gives a pull of about 113 units towards x =
                // targetX at any distance. A zero distance skips the pull.
                int scale = 28928 / targetDist;
                dirX = dirX + ((targetX - Effects.targetX) * scale >> 8);
                dirY = dirY - (Effects.targetY * scale >> 8);
            }
            int end = -(slot - 11) + 11;
            int index;
            // Covers the 11 League.sprites entries from 11 - slot to 21 - slot, the same range as
            // tryAssistAllies.
            for (index = -(slot - 11); index != end; ++index) {
                Piece piece;
                int dx = (piece = League.sprites[index]).posX - posX;
                int dy = piece.posY - posY;
                int distanceSq;
                if ((distanceSq = dx * dx + dy * dy >> 8) != 0) {
                    // Each piece pushes with about 115712 / d units, so at d = 1024 the push is
                    // 113 and matches the pull. Pieces closer than 16 units make distanceSq 0 and
                    // are skipped, which keeps the division defined.
                    int repulsion = 115712 / distanceSq;
                    dirX -= dx * repulsion >> 8;
                    dirY -= dy * repulsion >> 8;
                }
            }
            // Near the end lines (|x| >= 12416) and the side lines (|y| >= 7680), the component
            // pointing further out is dropped.
            if (Effects.targetX <= -12416) {
                dirX = Rng.maxOf(dirX, 0);
            } else if (Effects.targetX >= 12416) {
                dirX = Rng.minOf(dirX, 0);
            }
            if (Effects.targetY <= -7680) {
                dirY = Rng.maxOf(dirY, 0);
            } else if (Effects.targetY >= 7680) {
                dirY = Rng.minOf(dirY, 0);
            }
            int dirLength;
            if ((dirLength = Rng.distance(dirX, dirY)) < 33) {
                return false;
            }
            int power;
            if (dirX * Rng.cosOf(heading) + dirY * Rng.sinOf(heading) < 0) {
                power = 56;
            } else if (speed < 97) {
                power = 113;
            } else {
                power = 155;
            }
            // Rescales the direction to a length of power. Example: dirLength 226 with power 113
            // gives scale 128, so aimX = dirX / 2. Power is 56 when the direction points behind
            // the heading, 113 when speed is below 97, and 155 otherwise.
            int scale = (power << 8) / dirLength;
            aimX = dirX * scale >> 8;
            aimY = dirY * scale >> 8;
            delay = 0;
            tryAssistAllies(17);
            Effects.trigger(this, false);
            return true;
        }
        return false;
    }

    private boolean tryChase(int priority) {
        if (League.bossTarget != null && League.bossTarget.side != side && League.moveScores[side][5] != 1 && (stateFlags & 4) == 0 && (flags & 1) == 0 && (stateFlags & 1) != 0) {
            // Turns the heading onto (deltaX, deltaY) only when their projection on the current
            // heading exceeds 32 * targetDistance. The velocity is then rebuilt at the same speed.
            if (Rng.cosOf(heading) * deltaX + Rng.sinOf(heading) * deltaY > 32 * targetDistance) {
                heading = Rng.angleOf(deltaX, deltaY);
                depthO = Rng.cosOf(heading) * speed >> 8;
                velY = Rng.sinOf(heading) * speed >> 8;
            }
            int alignment = Rng.cosOf(heading) * Rng.cosOf(League.bossTarget.heading) + Rng.sinOf(heading) * Rng.sinOf(League.bossTarget.heading);
            // alignment > 0 means the two headings are less than a quarter turn apart.
            if (alignment > 0 && targetDistance < 540) {
                int dx = League.bossTarget.posX - posX;
                int dy = League.bossTarget.posY - posY;
                // Which side of the own heading the target lies on
                if (Rng.cosOf(heading) * dy < Rng.sinOf(heading) * dx) {
                    issueCommand(38, 25, priority);
                    return true;
                }
                issueCommand(38, 24, priority);
                return true;
            } else {
                issueCommand(38, 23, priority);
                return true;
            }
        }
        return false;
    }

    private boolean tryAssistAllies(int priority) {
        boolean commanded = false;
        int end = -(slot - 11) + 11;
        int index;
        // Commands opposing pieces, never this one. An opponent gets command 38/10 at priority 17
        // when it holds stateFlags bit 4, lacks flag bit 1, is not already in state 38 with action
        // 10, 14, 23, 24 or 25, is within 480, and has stats[3] >> 2 no higher than this piece's.
        for (index = -(slot - 11); index != end; ++index) {
            Piece piece;
            if (!(piece = League.sprites[index]).destroyed) {
                boolean reacted;
                if (piece != null && piece.side != side && (piece.stateFlags & 4) != 0 && !piece.destroyed) {
                    if ((piece.flags & 0x1) == 0x0
                            && (piece.state != 38 || piece.action != 10 && piece.action != 14 && piece.action != 23 && piece.action != 24 && piece.action != 25)) {
                        if (Rng.distance(piece.posX - posX, piece.posY - posY) <= 480 && stats[3] >> 2 >= piece.stats[3] >> 2) {
                            piece.issueCommand(38, 10, 17);
                            reacted = true;
                        } else {
                            reacted = false;
                        }
                    } else {
                        reacted = false;
                    }
                } else {
                    reacted = false;
                }
                if (reacted) {
                    commanded = true;
                }
            }
        }
        return commanded;
    }

    private boolean tryCover(int priority) {
        if (League.bossTarget != null && League.bossTarget.side != side && (League.bossTarget.stateFlags & 2) != 0 && Effects.targetZ <= 72 && (stateFlags & 1) != 0) {
            if (targetDistance < 420) {
                // cosOf(42) sets the cone: 42 of 256 steps is about 59 degrees either side of the
                // heading.
                if (Rng.cosOf(heading) * deltaX + Rng.sinOf(heading) * deltaY > Rng.cosOf(42) * targetDistance) {
                    heading = Rng.angleOf(deltaX, deltaY);
                    depthO = Rng.cosOf(heading) * speed >> 8;
                    velY = Rng.sinOf(heading) * speed >> 8;
                    issueCommand(38, 22, priority);
                    return true;
                }
                return false;
            } else {
                return false;
            }
        }
        return false;
    }

    private boolean tryEvade() {
        if (League.currentPiece != null && League.currentPiece.side == side) {
            return false;
        }
        // The depth band decides the action: 148..416 on frame 2 gives 28, up to 148 on frame 4
        // gives 27, over 416 up to 594 on frame 2 gives 30, and over 594 up to 773 on frame 6
        // gives 31. Frame 2 is selected again later because selecting frame 4 replaced the Effects
        // values.
        Effects.selectFrame(2);
        if (Effects.depthValue <= 416 && Effects.depthValue >= 148 && Rng.distance(posX - Effects.sourceX, posY - Effects.sourceY) < 240) {
            issueCommand(38, 28, 35);
            return true;
        }
        Effects.selectFrame(4);
        if (Effects.depthValue <= 148 && Rng.distance(posX - Effects.sourceX, posY - Effects.sourceY) < 240) {
            issueCommand(38, 27, 35);
            return true;
        }
        Effects.selectFrame(2);
        if (Effects.depthValue > 416 && Effects.depthValue <= 594 && Rng.distance(posX - Effects.sourceX, posY - Effects.sourceY) < 240) {
            issueCommand(38, 30, 35);
            return true;
        }
        Effects.selectFrame(6);
        if (Effects.depthValue > 594 && Effects.depthValue <= 773 && Rng.distance(posX - Effects.sourceX, posY - Effects.sourceY) < 240) {
            issueCommand(38, 31, 35);
            return true;
        }
        return false;
    }

    private boolean tryEngage() {
        // Applies only when League.bonusTotal is 0 and Effects.targetX lies on the piece's own
        // half: negative for side 0, positive for side 1.
        if (League.bonusTotal == 0 && !((Effects.targetX < 0) ^ (side == 0))) {
            if (posY < 3753 && posY > -3753 && (posX > 10624 || posX < -10624) && (League.currentPiece == null || League.currentPiece.side != side)) {
                if (tryEvade()) {
                    return true;
                }
                boolean struck;
                // The piece must also face its attacking direction: cos >= 0 for side 0, cos <= 0
                // for side 1.
                if (Effects.rollChance(30) && (side != 0 || Rng.cosOf(heading) >= 0) && (side != 1 || Rng.cosOf(heading) <= 0)) {
                    int rayCos;
                    int raySin;
                    // Inside the box by its own end line the ray uses the fixed angle 64.
                    // Elsewhere it runs a quarter turn from the heading, since angles span 0..255
                    // as the mask in respawn shows.
                    if ((side == 0 && posX < -12032 && posX > -13440 || side == 1 && posX > 12032 && posX < 13440)
                            && posY < 2345 && posY > -2345) {
                        rayCos = Rng.cosOf(64);
                        raySin = Rng.sinOf(64);
                    } else {
                        rayCos = Rng.cosOf(heading + 64);
                        raySin = Rng.sinOf(heading + 64);
                    }
                    // Find the first path segment crossed by the ray and take its midpoint
                    int[] crossing = new int[3];
                    int crossingStep = -1;
                    Effects.selectFrame(0);
                    int prevX = Effects.sourceX;
                    int prevY = Effects.sourceY;
                    int prevDepth = Effects.depthValue;
                    int step = 0;
                    // Scans the 15 segments between path frames 0..15 and stops at the first one
                    // the ray from the piece crosses. crossingStep stays -1 when none does.
                    while (step < 15) {
                        Effects.selectFrame(step + 1);
                        int nextX = Effects.sourceX;
                        int nextY = Effects.sourceY;
                        int nextDepth = Effects.depthValue;
                        if (!Rng.segmentHitsRay(prevX, prevY, nextX, nextY, posX, posY, rayCos, raySin)) {
                            prevX = nextX;
                            prevY = nextY;
                            prevDepth = nextDepth;
                            step++;
                            continue;
                        }
                        crossing[0] = prevX + nextX >> 1;
                        crossing[1] = prevY + nextY >> 1;
                        crossing[2] = prevDepth + nextDepth >> 1;
                        crossingStep = step;
                        break;
                    }
                    if (crossingStep == -1) {
                        struck = false;
                    } else {
                        int toX = crossing[0] - posX;
                        int toY = crossing[1] - posY;
                        int crossingDistance = Rng.distance(toX, toY);
                        int reachX = posX;
                        int reachY = posY;
                        if (crossingDistance != 0) {
                            int reach = (League.teamStats[side][13] << 8) * crossingStep / crossingDistance;
                            reachX += toX * reach >> 8;
                            reachY += toY * reach >> 8;
                        }
                        // reach moves the piece about teamStats[side][13] units per path step
                        // towards the crossing. The crossing must be at least that far and at
                        // least 240 away: a stat of 20 with crossingStep 6 needs 120 units, so 240
                        // applies.
                        if (crossing[0] <= 13440 && crossing[0] >= -13440 && crossingDistance >= 240 && crossingDistance >= Rng.distance(posX - reachX, posY - reachY)) {
                            int angle = Rng.angleOf(toX, toY);
                            boolean otherSide = side == 0 ^ Rng.sinOf(angle - heading) < 0;
                            int dirCos = Rng.cosOf(angle);
                            int dirSin = Rng.sinOf(angle);
                            int absCos;
                            if (dirCos >= 0) {
                                absCos = dirCos;
                            } else {
                                absCos = -dirCos;
                            }
                            int direction;
                            if (dirSin >= 0) {
                                if (dirSin < absCos >> 1) {
                                    direction = 2;
                                } else {
                                    direction = 3;
                                }
                            } else if (dirSin > -(absCos >> 1)) {
                                direction = 2;
                            } else {
                                direction = 1;
                            }
                            // direction is 1, 2 or 3 here, so one is always subtracted. That
                            // leaves 0 for dirSin below -|cos|/2, 1 for the band between, and 2
                            // for dirSin at or above |cos|/2.
                            if (direction != 0) {
                                if (direction < 4) {
                                    direction--;
                                } else {
                                    direction -= 2;
                                }
                            }
                            int stepX = posX;
                            int stepY = posY;
                            int bestDepthGap = 8388607;
                            int bestStep = -1;
                            int bestReach = -1;
                            int bestCrossing = -1;
                            boolean lofted = false;
                            // stepX/stepY accumulate this direction's 16-entry row along the
                            // crossing angle. A candidate must pass beyond the crossing and match
                            // its depth more closely than every earlier one.
                            for (int i = 0; i < 10; i++) {
                                int tableIndex = 60 + (direction << 4) + i;
                                stepX += League.stepTable[tableIndex] * dirCos >> 8;
                                stepY += League.stepTable[tableIndex] * dirSin >> 8;
                                int[] aim = computeAimVector(i >> 1, stepX, stepY, otherSide, false);
                                if (Rng.distance(posX - aim[0], posY - aim[1]) > Rng.distance(posX - crossing[0], posY - crossing[1])
                                        && Rng.absOf(aim[2] - crossing[2]) < bestDepthGap) {
                                    bestReach = Rng.distance(aim[0] - posX, aim[1] - posY);
                                    bestCrossing = Rng.distance(crossing[0] - posX, crossing[1] - posY);
                                    lofted = false;
                                    bestStep = i;
                                    bestDepthGap = Rng.absOf(aim[2] - crossing[2]);
                                }
                            }
                            int loftX = posX;
                            int loftY = posY;
                            // The lofted search starts adding at i = 4, so entries 0 to 3 of each
                            // 20-entry row never move loftX/loftY. It shares bestDepthGap with the
                            // ground search, so a lofted aim wins only with a strictly smaller gap
                            // and only when it lands below the crossing depth.
                            for (int i = 4; i < 10; i++) {
                                int tableIndex = 0 + direction * 20 + i;
                                loftX += League.stepTable[tableIndex] * dirCos >> 8;
                                loftY += League.stepTable[tableIndex] * dirSin >> 8;
                                int[] aim = computeAimVector(i >> 1, loftX, loftY, otherSide, true);
                                if (Rng.distance(posX - aim[0], posY - aim[1]) > Rng.distance(posX - crossing[0], posY - crossing[1])
                                        && crossing[2] > aim[2] && Rng.absOf(aim[2] - crossing[2]) < bestDepthGap) {
                                    bestReach = Rng.distance(aim[0] - posX, aim[1] - posY);
                                    bestCrossing = Rng.distance(crossing[0] - posX, crossing[1] - posY);
                                    bestStep = i;
                                    lofted = true;
                                    bestDepthGap = Rng.absOf(aim[2] - crossing[2]);
                                }
                            }
                            // bestStep stays -1 when no candidate got past the crossing.
                            // crossingStep is at least 0, so that case also ends with no strike.
                            if (crossingStep >= bestStep) {
                                struck = false;
                            } else {
                                aimAngle = angle;
                                if (bestReach != -1) {
                                    // Both loops accept only aim points farther away than the
                                    // crossing, which is at least 240 away. So bestReach >
                                    // bestCrossing >= 240, the divisor is nonzero and aimSpeed
                                    // stays below 256. Example: crossing 300 and reach 400 give
                                    // 76800 / 400 = 192.
                                    aimSpeed = (bestCrossing << 8) / bestReach;
                                }
                                if (lofted) {
                                    if (otherSide) {
                                        issueCommand(38, 33, 38);
                                    } else {
                                        issueCommand(38, 32, 38);
                                    }
                                } else if (otherSide) {
                                    issueCommand(38, 34, 38);
                                } else {
                                    issueCommand(38, 35, 38);
                                }
                                struck = true;
                            }
                        } else {
                            struck = false;
                        }
                    }
                } else {
                    struck = false;
                }
                if (struck) {
                    return true;
                }
                Piece carrier;
                boolean intercepted;
                // The carrier's point six ticks ahead must lie in front of the piece and no
                // farther than the piece itself travels in six ticks.
                if ((carrier = League.currentPiece) != null && carrier.side != side && (carrier.stateFlags & 2) != 0 && Effects.targetZ <= 148) {
                    if (posY <= 3753 && posY >= -3753 && (side != 0 || posX <= -10624) && (side != 1 || posX >= 10624)) {
                        int leadX = Effects.targetX + 6 * carrier.depthO - posX;
                        int leadY = Effects.targetY + 6 * carrier.velY - posY;
                        if (leadX * Rng.cosOf(heading) + leadY * Rng.sinOf(heading) < 0) {
                            intercepted = false;
                        } else {
                            int runX = 6 * depthO;
                            int runY = 6 * velY;
                            if (Rng.distance(leadX, leadY) > Rng.distance(runX, runY)) {
                                intercepted = false;
                            } else {
                                issueCommand(38, 13, 38);
                                intercepted = true;
                            }
                        }
                    } else {
                        intercepted = false;
                    }
                } else {
                    intercepted = false;
                }
                if (intercepted) {
                    return true;
                }
            }
            // Returns true as soon as one of these succeeds, in this order: holdPosition, then
            // attackFromSide(32), then tryAimedShot. attackFromSide is tried only when the
            // score-and-zone test before it fails and the piece faces away from its own end (cos >
            // 0 for side 0, cos < 0 for side 1). tryAimedShot is tried only inside the piece's own
            // end zone (posX < -10624 for side 0, > 10624 for side 1) with |posY| < 5161.
            if (!holdPosition(1100, 355, 2, 32) && ((League.bestTargets[1 - side] == null || League.bestTargets[side] == null
                    || League.bossTarget == null || League.bossTarget.side != side
                    || League.moveScores[side][3] >= League.moveScores[1 - side][3]
                    && (League.moveScores[side][3] != 40 || League.moveScores[side][4] >= League.moveScores[1 - side][4]))
                    && (side != 0 || posX <= -11136) && (side != 1 || posX >= 11136) && posY <= 4649
                    && posY >= -4649 || (side != 0 || Rng.cosOf(heading) <= 0) && (side != 1 || Rng.cosOf(heading) >= 0) || !attackFromSide(32))
                    && ((side != 0 || posX >= -10624) && (side != 1 || posX <= 10624) || posY >= 5161
                    || posY <= -5161 || !tryAimedShot())) {
                return false;
            }
            return true;
        }
        return false;
    }

    private boolean isReady(int stat) {
        if (Rng.random(4 - (stats[stat] >> 2)) == 0) {
            return true;
        }
        return false;
    }

    private void accelerate(int amount) {
        // Worked example: amount 10, frameCount 2 and offset 64 give a gain of 20 plus 20 * 64 >>
        // 8 = 5, so 25. The offset term uses |gain|, so it adds whatever the sign of amount.
        int gain = amount * League.frameCount;
        gainG += gain;
        gainG += Rng.absOf(gain) * League.offsetRefs[side][gear] >> 8;
        if (gainG < 0) {
            gainG = 0;
            return;
        }
        if (gainG > 65536) {
            gainG = 65536;
        }
    }

    public static void updateAllThrottles(int amount) {
        int index = League.sprites.length;
        while (index-- > 0) {
            Piece piece = League.sprites[index];
            // There is no >> 8 here: amount 1 with offset 0 adds 1280. Only the 65536 ceiling is
            // applied.
            int gain = amount * 5 * (256 + League.offsetRefs[piece.side][piece.gear]);
            piece.gainG = Rng.minOf(65536, piece.gainG + gain);
        }
    }

    public void draw(int x, int y) {
        for (int layer = 1; layer < 6; layer++) {
            abilities.draw(x, y, layer, true);
        }
        if (moveAlongRoute(true)) {
            abilities.draw(x, y, 6, true);
        }
        abilities.draw(x, y, 7, true);
        if ((flags & 0x1) != 0x0) {
            abilities.draw(x, y, abilities.frameCount - 1, true);
        }
        if (!League.paused) {
            abilities.advanceFrame();
        }
        int markerRow;
        if (League.redraw && this == League.currentTarget) {
            markerRow = 0;
        } else {
            if (!League.moveActive || this != League.focusPiece) {
                return;
            }
            if ((animFlags & 0x1) == 0x0) {
                markerRow = 4;
            } else {
                markerRow = 8;
            }
        }
        // Anchor 17 is MIDP HCENTER (1) | TOP (16), placing the 6x4 marker 20 pixels above the
        // piece.
        GameCanvas.graphics.drawRegion(League.markerImage, 0, markerRow, 6, 4, 0, x, y - 20, 17);
    }

    public void updateSprite() {
        moveAlongRoute(false);
        if (!League.paused) {
            abilities.advanceFrame();
        }
    }

    private boolean moveAlongRoute(boolean project) {
        if (Effects.lockedPiece != this) {
            return false;
        }
        // A zero-width layer 6 ends the route. The lock is released and false makes draw skip
        // layer 6.
        if (abilities.frameWidthAt(6) == 0) {
            Effects.lockedPiece = null;
            if (project) {
                League.projectToScreen(Effects.targetX, Effects.targetY, Effects.targetZ, League.mirrored);
                Effects.setOrigin(League.playerX, League.lastInput);
            }
            return false;
        }
        int offsetX = (abilities.getOffsetX(6) << 1) + abilities.frameWidthAt(6);
        int offsetY = (abilities.getOffsetY(6) << 1) + abilities.frameHeightAt(6);
        // Convert the screen offset of layer 6 back into field coordinates
        int screenY = (Effects.targetZ * 2203 >> 8) + (offsetY << 7);
        // Worked example: offsetY 1 and targetZ 0 give screenY 128 and a divisor of (27008 +
        // 39202992) >> 8 = 153242, so fieldY = -5078144 / 153242 = -33. Zero offsets with targetZ
        // 0 put the target exactly on the piece.
        int fieldY = screenY * -39673 / (screenY * 211 + 39202992 >> 8);
        int fieldX = offsetX * (fieldY * 211 + 10156288) / 544486;
        if (League.mirrored) {
            Effects.targetX = posX - fieldX;
        } else {
            Effects.targetX = posX + fieldX;
        }
        Effects.targetY = posY + fieldY;
        return true;
    }

    public void placeSprite(int x, int y) {
        abilities.selectRow(channelCount);
        abilities.draw(x, y, 0, true);
    }

    public void chooseFrame() {
        // In state 12 with depthO2 at most 2, row 0 is forced and flipMode is left unchanged.
        if (state == 12 && depthO2 <= 2) {
            channelCount = 0;
            return;
        }
        int cos = Rng.cosOf(heading);
        int sin = Rng.sinOf(heading);
        // Bit of the current animation in the per-animation direction masks
        long animBit = 1L << (abilities.animIndex >> 1);
        boolean limitVertical = (0x1FE980B800000000L & animBit) != 0L;
        boolean limitDiagonal = (0x8E0C0C00000000L & animBit) != 0L;
        boolean forceDiagonal = (0xC0400C00000L & animBit) != 0L;
        int absCos = Rng.absOf(cos);
        if (sin >= 0) {
            // |sin| >= |cos| / 2 (about 27 degrees) selects a diagonal row, and |sin| >= 2|cos|
            // (about 63 degrees) selects vertical row 4 or 0. limitDiagonal removes the diagonal
            // rows, giving the side row, or the vertical row when forceDiagonal is also set.
            // forceDiagonal never allows the side row.
            if (sin >= absCos >> 1 && !limitDiagonal || forceDiagonal) {
                if (sin >= absCos << 1 && !limitVertical || limitDiagonal) {
                    channelCount = 4;
                    // Vertical rows keep flipMode 0 for animations outside this mask. Every other
                    // row flips (mode 2) when cos < 0 unmirrored, or cos >= 0 when mirrored.
                    if ((0x3C3F378000L & animBit) == 0L) {
                        abilities.flipMode = 0;
                        return;
                    }
                } else {
                    channelCount = 3;
                }
            } else {
                channelCount = 2;
            }
        } else if (sin <= -(absCos >> 1) && !limitDiagonal || forceDiagonal) {
            if (sin <= -(absCos << 1) && !limitVertical || limitDiagonal) {
                channelCount = 0;
                if ((0x3C3F378000L & animBit) == 0L) {
                    abilities.flipMode = 0;
                    return;
                }
            } else {
                channelCount = 1;
            }
        } else {
            channelCount = 2;
        }
        if (cos >= 0 ^ League.mirrored) {
            abilities.flipMode = 0;
            return;
        }
        abilities.flipMode = 2;
    }

    public void loadSprites() {
        int colorIndex;
        // Flag bit 1 selects colour 2 and a 9-layer sprite whose last layer is
        // League.overlayImage. The static tables load once and are shared by all pieces.
        if ((flags & 0x1) != 0x0) {
            colorIndex = 2;
            if (coefBuffer2 == null && heightMap == null) {
                coefBuffer2 = League.loadBytes(47277, 19980);
                heightMap = League.loadShorts(67257, 244);
            }
            abilities = new AnimatedSprite(9, coefBuffer2, heightMap);
            abilities.frameImages[abilities.frameCount - 1] = League.overlayImage;
            abilities.frameData[abilities.frameCount - 1] = League.dataB;
        } else {
            colorIndex = side;
            if (coefBuffer == null) {
                coefBuffer = League.loadBytes(10965, 36128);
                shortTableA = League.loadShorts(47093, 184);
            }
            abilities = new AnimatedSprite(8, coefBuffer, shortTableA);
        }
        abilities.requestedAnim = 33;
        // iconIndex comes from frame bits 2-3 and hudIndex from bits 0-1, with 3 folded onto 2.
        int iconIndex = (frame & 0xC) >> 2;
        int hudIndex;
        if ((hudIndex = (frame & 0x3)) >= 3) {
            hudIndex = 2;
        }
        abilities.frameImages[0] = League.frameImage;
        abilities.frameImages[1] = League.digitImages[colorIndex];
        abilities.frameImages[2] = League.hudImages[hudIndex];
        abilities.frameImages[3] = League.digitImages[colorIndex];
        abilities.frameImages[4] = League.iconImages[iconIndex];
        abilities.frameImages[5] = League.hudImages[hudIndex];
        abilities.frameImages[6] = Effects.pointerImage;
        abilities.frameImages[7] = League.hudImages[hudIndex];
        abilities.frameData[0] = League.dataA;
        abilities.frameData[1] = League.digitBytes[colorIndex];
        abilities.frameData[2] = League.hudBytes;
        abilities.frameData[3] = League.digitBytes[colorIndex];
        abilities.frameData[4] = League.iconBytes;
        abilities.frameData[5] = League.hudBytes;
        abilities.frameData[6] = Effects.pointerBytes;
        abilities.frameData[7] = League.hudBytes;
    }

    private void respawn() {
        lockTimer = 96;
        velY = 0;
        depthO = 0;
        // Bonus bit 0x10 chooses 80 over 48 and bit 0x40 negates it. The mask keeps the angle in
        // 0..255, so -48 becomes 208. The piece then stops 512 units back from the Effects target
        // along that angle.
        if ((League.bonusTotal & 0x10) != 0x0) {
            cameraAngle = 80;
        } else {
            cameraAngle = 48;
        }
        if ((League.bonusTotal & 0x40) != 0x0) {
            cameraAngle = -cameraAngle;
        }
        cameraAngle &= 255;
        posX = Effects.targetX - (512 * Rng.cosOf(cameraAngle) >> 8);
        posY = Effects.targetY - (512 * Rng.sinOf(cameraAngle) >> 8);
        updateTargeting();
    }

}
