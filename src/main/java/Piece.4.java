public final class Piece {
    private static int bufferSmall = Rng.sqrt(4096);
    private static int bufferLarge = Rng.sqrt(4194304);
    private static final int baseDistance = Rng.cos(80);
    private static final int arcThreshold;
    private static final int limitB = Rng.cos(32);
    public int side;
    public int slot;
    public int cooldown2;
    public int health;
    public final int size;
    public byte[] stats = new byte[6];
    public int frame;
    public int depth;
    public Piece target;
    public static int impulseX2;
    public static int impulseY2;
    public int flags;
    public int posX;
    public int posY;
    public int aimX3;
    public int aimY3;
    public int velX;
    public int speed;
    public int heading;
    public int distance3;
    public Piece leader;
    public boolean destroyed;
    private static final byte[][] animFrames = new byte[2][];
    public int stateFlags;
    public static int angleSeed;
    private static int lateralOffset;
    private static Piece defaultChannel;
    private static boolean cachedVisible;
    /**
     * aimDx, aimDy, aimSpread and aimDistance are static, so every piece shares one aim vector.
     * Each caller sets them, or calls planAim or findTarget to set them, immediately before
     * planMove reads them. Any call in between that also aims overwrites them.
     */
    private static int aimDx;
    private static int aimDy;
    private static int aimSpread;
    private static int aimDistance;
    private static int distance2;
    private static int aimDot;
    public int aimX;
    public int aimY;
    public int delay;
    private static Piece escortTarget;
    private static Piece activeChannel;
    private static int[] aimPoint = new int[2];
    public AnimatedSprite abilities;
    private static short[] heightMap;
    public int state = -1;
    private static short[][][] animTable;
    private int attackPhase;
    private int aimRate;

    // Chooses a move animation for the current aim vector, steps towards the view point and issues the command.
    private final boolean planMove(int priority) {
        int seq;
        // States 5 and 25, and states 35 and 10, skip all animation selection and positioning.
        // They issue a fixed sequence straight away.
        if(state != 5 && state != 25) {
            if(state != 35 && state != 10) {
                int cosH = Rng.cos(heading);
                int sinH = Rng.sin(heading);
                boolean frontDash;
                // A front dash needs |posX| >= 4480, the animation for 35, combined stats[0] +
                // stats[1] of at least 28 (the bytes are signed), and an aim longer than 355.
                if(posX > -4480 && posX < 4480) {
                    frontDash = false;
                } else if(!abilities.hasAnimation(35)) {
                    frontDash = false;
                } else if(stats[0] + stats[1] >= 28 && aimDistance > 355 && !((cosH >= 0) ^ (aimDx < 0))) {
                    Effects.selectMode(6);
                    frontDash = Effects.angle >= 416 && Effects.angle <= 505;
                } else {
                    frontDash = false;
                }

                int segments;
                if(frontDash) {
                    segments = 6;
                    seq = 19;
                } else {
                    boolean blockLow;
                    if(abilities.hasAnimation(25) && abilities.hasAnimation(26)) {
                        if(cosH * Effects.dirX + sinH * Effects.dirY > 0) {
                            blockLow = false;
                        } else {
                            Effects.selectMode(3);
                            if(Effects.angle >= 416 && Effects.angle <= 505) {
                                int blockDist = Rng.length3(Effects.dirX, Effects.dirY, Effects.dirZ);
                                // !(a ^ b) holds when a == b. This is true when the heading's x
                                // sign is opposite the last issued aimX (a cosH of zero counts as
                                // positive) and |sinH| < 2|cosH|. The block range then grows by 71
                                // instead of 142 before the 355 cap.
                                if(!((cosH >= 0) ^ (aimX < 0)) && Rng.abs(sinH) < Rng.abs(cosH << 1)) {
                                    blockDist += 71;
                                } else {
                                    blockDist += 142;
                                }

                                if(blockDist > 355) {
                                    blockDist = 355;
                                }

                                // The aim is shrunk to blockDist by 8-bit fixed-point scaling. For
                                // example, with aimDistance 710 and blockDist 355 the scale is
                                // 128, so an aimDx of 400 becomes 200.
                                if(aimDistance > blockDist) {
                                    int scale = (blockDist << 8) / aimDistance;
                                    aimDx = aimDx * scale >> 8;
                                    aimDy = aimDy * scale >> 8;
                                    aimSpread = aimSpread * scale >> 8;
                                    aimDistance = blockDist;
                                }
                                blockLow = true;
                            } else {
                                blockLow = false;
                            }
                        }
                    } else {
                        blockLow = false;
                    }

                    if(blockLow) {
                        segments = 3;
                        seq = 16;
                    } else {
                        boolean blockHigh;
                        if(abilities.hasAnimation(24) && abilities.hasAnimation(27)) {
                            if(cosH * Effects.dirX + sinH * Effects.dirY > 0) {
                                blockHigh = false;
                            } else {
                                Effects.selectMode(3);
                                if(Effects.angle >= 505 && Effects.angle <= 594) {
                                    int blockDist = Rng.length3(Effects.dirX, Effects.dirY, Effects.dirZ);
                                    if(!((cosH >= 0) ^ (aimX < 0)) && Rng.abs(sinH) < Rng.abs(cosH << 1)) {
                                        blockDist += 71;
                                    } else {
                                        blockDist += 142;
                                    }

                                    if(blockDist > 355) {
                                        blockDist = 355;
                                    }

                                    if(aimDistance > blockDist) {
                                        int scale = (blockDist << 8) / aimDistance;
                                        aimDx = aimDx * scale >> 8;
                                        aimDy = aimDy * scale >> 8;
                                        aimSpread = aimSpread * scale >> 8;
                                        aimDistance = blockDist;
                                    }
                                    blockHigh = true;
                                } else {
                                    blockHigh = false;
                                }
                            }
                        } else {
                            blockHigh = false;
                        }

                        if(blockHigh) {
                            segments = 3;
                            seq = 17;
                        } else {
                            boolean dashFwd;
                            if(aimDistance > 355 && !((cosH >= 0) ^ (aimDx > 0))) {
                                if(!abilities.hasAnimation(34)) {
                                    dashFwd = false;
                                } else {
                                    Effects.selectMode(3);
                                    dashFwd = Effects.angle >= 148 && Effects.angle <= 327;
                                }
                            } else {
                                dashFwd = false;
                            }

                            if(dashFwd) {
                                segments = 3;
                                seq = 18;
                            } else {
                                if(aimSpread > 42) {
                                    int dot = aimDx * cosH + aimDy * sinH;
                                    int arc = Rng.length2(aimDx, aimDy);
                                    // The aim must lie within the arcThreshold cone ahead of the
                                    // heading. Aims inside the matching cone behind are refused
                                    // rather than issued.
                                    if(dot > arc * arcThreshold) {
                                        if(aimDistance < 355 && abilities.hasAnimation(19)) {
                                            segments = 4;
                                            seq = 7;
                                        } else {
                                            if(!abilities.hasAnimation(11)) {
                                                return false;
                                            }
                                            segments = 3;
                                            seq = 5;
                                        }
                                    } else {
                                        if(dot < -arc * arcThreshold) {
                                            return false;
                                        }
                                        if(aimDistance < 355 && Rng.abs(sinH) < Rng.abs(cosH >> 1) && abilities.hasAnimation(20) && abilities.hasAnimation(21)) {
                                            segments = 5;
                                            seq = 8;
                                        } else {
                                            if(!abilities.hasAnimation(17) || !abilities.hasAnimation(18)) {
                                                return false;
                                            }
                                            segments = 4;
                                            seq = 6;
                                        }
                                    }
                                } else if(speed > 33 && abilities.hasAnimation(10)) {
                                    segments = 1;
                                    seq = 9;
                                } else {
                                    if(!abilities.hasAnimation(9)) {
                                        return false;
                                    }
                                    segments = 1;
                                    seq = 15;
                                }

                                // Only the plain move sequences reach this angle check. Above 148
                                // the move is rejected.
                                Effects.selectMode(segments);
                                if(Effects.angle > 148) {
                                    return false;
                                }
                            }
                        }
                    }
                }

                int x = posX;
                int y = posY;
                // For sequences up to 13, the first `segments` offsets of the animation are summed
                // and rotated by the heading. This predicts where the piece ends up before the
                // view-point check.
                if(seq <= 13) {
                    int dx = 0;
                    int dy = 0;
                    short[][] pts = animTable[seq];

                    for(int i = 0; i < segments; ++i) {
                        dx += pts[i][0];
                        dy += pts[i][1];
                    }

                    x += cosH * dx - sinH * dy >> 8;
                    y += sinH * dx + cosH * dy >> 8;
                }

                int distX = Effects.viewX - x;
                int distY = Effects.viewY - y;
                int mode;
                // The allowed radius is 120 when the view point lies behind the heading and 240
                // when it lies ahead.
                if(distX * cosH + distY * sinH < 0) {
                    mode = 120;
                } else {
                    mode = 240;
                }

                int dist;
                // Beyond mode + 150 the view point is too far to close in one step, and the move
                // is refused.
                if((dist = Rng.length2(distX, distY)) > mode - 20) {
                    if(dist > mode + 150) {
                        return false;
                    }

                    // Here `dist - mode + 20 << 8` means (dist - mode + 20) << 8. The piece is
                    // pulled toward the view point until it is mode - 20 away. For example, with
                    // mode 240 and dist 300 the scale is (80 << 8) / 300 = 68, so a distX of 300
                    // moves posX by 79, leaving about 220.
                    int scale = (dist - mode + 20 << 8) / dist;
                    posX += distX * scale >> 8;
                    posY += distY * scale >> 8;
                    updateTargeting();
                }
            } else if(aimDistance <= 355 && aimSpread <= 42) {
                seq = 12;
            } else {
                seq = 11;
            }
        } else {
            seq = 26;
        }

        // The shared aim is copied into this piece so the command issued below carries it.
        aimX = aimDx;
        aimY = aimDy;
        delay = aimSpread;
        issueCommand(38, seq, priority);
        return true;
    }

    public final Piece findTarget(int aimMin, int aimMax, boolean strict, boolean checkPath) {
        Piece best = null;
        int bestDist = 0x7fffff;
        boolean bestClear = false;
        int bestDx = 0;
        int bestDy = 0;
        int bestSpread = 0;
        int bestDistance = 0;
        byte[] order = League.orderTable[this.side];

        for(int i = 0; i < 11; ++i) {
            Piece cand;
            if((cand = League.sprites[order[i]]) == this) {
                // In strict mode only pieces ordered before this one are considered, and pieces
                // with flag bit 1 set are skipped.
                if(strict) {
                    break;
                }
            } else {
                // The scan stops at the first destroyed entry. Entries after it in the order table
                // are never examined.
                if(cand.destroyed) {
                    break;
                }

                if((!strict || (cand.flags & 1) == 0) && cand.aimX3 <= 13440 && cand.aimX3 >= -13440 && cand.aimY3 <= 8704 && cand.aimY3 >= -8704) {
                    int planResult;
                    if((planResult = planAim(cand.aimX3, cand.aimY3, 0, aimMin, aimMax, checkPath)) == 0) {
                        boolean clear;
                        // The first candidate with a clear shot wins at once. In non-strict mode
                        // it also needs aimDot above limitB.
                        if((clear = hasClearShot(1024)) && (strict || aimDot > limitB)) {
                            return cand;
                        }

                        // Once a clear candidate is kept, it is never replaced. Otherwise the
                        // nearest by distance2 is kept, and only when not strict.
                        if(!bestClear && (clear || !strict && distance2 < bestDist)) {
                            best = cand;
                            bestDist = distance2;
                            bestClear = clear;
                            bestDx = aimDx;
                            bestDy = aimDy;
                            bestSpread = aimSpread;
                            bestDistance = aimDistance;
                        }
                    } else if(planResult == 3 && !bestClear && !strict && distance2 < bestDist) {
                        best = cand;
                        bestDist = distance2;
                        int scale = (aimMax << 8) / aimDistance;
                        bestDx = aimDx * scale >> 8;
                        bestDy = aimDy * scale >> 8;
                        bestSpread = aimSpread * scale >> 8;
                        bestDistance = aimMax;
                    }
                }
            }
        }

        // planAim rewrote the shared aim for every later candidate, so the chosen one's aim is
        // restored here. With no result, the aim fields hold whatever the last planAim left.
        if(best != null) {
            aimDx = bestDx;
            aimDy = bestDy;
            aimSpread = bestSpread;
            aimDistance = bestDistance;
        }

        return best;
    }

    private final boolean steerTo(int dirX, int dirY) {
        if(!isVisibleToPlayer()) {
            return false;
        } else {
            aimDx = dirX;
            aimDy = dirY;
            aimSpread = 0;
            aimDistance = Rng.length3(dirX, dirY, 0);
            return planMove(24);
        }
    }

    private final boolean moveToRange(int dist, int range, int priority) {
        if(!isVisibleToPlayer()) {
            return false;
        } else {
            int lateral;
            int spread2;
            if(dist <= Effects.curveLimit) {
                lateral = range;
                aimSpread = 0;
            } else {
                // The shift doubles (dist - curveLimit) << 3, so spread2 = 16 * (dist -
                // curveLimit). lateral² + aimSpread² = range², which keeps the 3D aim length at
                // range. For example, range 256 with an excess of 100 gives an aimSpread of 40 and
                // a lateral of about 252.
                spread2 = (dist - Effects.curveLimit << 3) << 1;
                lateral = Rng.sqrt(range * range - spread2);
                aimSpread = Rng.sqrt(spread2);
            }

            aimDx = lateral * Rng.cos(heading) >> 8;
            aimDy = lateral * Rng.sin(heading) >> 8;
            aimDistance = range;
            return planMove(priority);
        }
    }

    private final boolean tryHeatShot(int priority) {
        if(!isVisibleToPlayer()) {
            return false;
        } else {
            int maxRange;
            int arcWidth;
            // Flag bit 1 selects the longest range and widest arc. Otherwise a curveLimit above
            // 416 narrows both.
            if((flags & 1) != 0) {
                maxRange = 2000;
                arcWidth = 512;
            } else if(Effects.curveLimit > 416) {
                maxRange = 950;
                arcWidth = 256;
            } else {
                maxRange = 1100;
                arcWidth = 355;
            }

            int radial = Rng.sqrt((maxRange - Effects.curveLimit << 8));
            int weight = ((radial + Rng.sqrt(maxRange - 505 << 8)) * bufferLarge) >> 8;
            int offset = radial * bufferSmall >> 8;
            int halfWidth = Rng.sqrt(arcWidth * arcWidth - offset * offset);
            int threshold = (weight * halfWidth) >> 8;
            short bestHeat;
            if(side != 0) {
                bestHeat = 32767;
            } else {
                bestHeat = -32767;
            }

            int bestX = 0;
            int bestY = 0;
            int bestDist = 0;
            int cosH = Rng.cos(heading);
            int sinH = Rng.sin(heading);

            for(int i = 0; i < 448; ++i) {
                int x;
                // The 448 cells form rows of 32. Columns 0 and 31 are skipped, and heat is read
                // one row further on (i + 32).
                if((x = i & 31) != 0 && x != 31) {
                    short heat = League.heatMap[i + 32];
                    // Side 0 keeps the highest heat, with ties replacing the earlier cell. Other
                    // sides keep the lowest. The starting value of ±32767 makes the first eligible
                    // cell win.
                    if((side == 0) ^ (heat < bestHeat)) {
                        // League.cursorX and cursorY are read right after this call, so the call
                        // must stay before them.
                        League.setTileOrigin(i + 32);
                        int dx = League.cursorX - posX;
                        int dy = League.cursorY - posY;
                        int dist;
                        if((dist = Rng.length2(dx, dy)) < threshold && dx * cosH + dy * sinH > dist * baseDistance) {
                            bestHeat = heat;
                            bestX = dx;
                            bestY = dy;
                            bestDist = dist;
                        }
                    }
                }
            }

            // A bestDist of 0 means no cell qualified inside threshold and the forward cone.
            if(bestDist == 0) {
                return false;
            } else {
                // If the cell cannot be aimed at directly, the aim points at it scaled to
                // halfWidth with lift offset. Since halfWidth² + offset² = arcWidth², its length
                // is arcWidth.
                if(planAim(posX + bestX, posY + bestY, 505, maxRange, arcWidth, false) != 0) {
                    int scale = (halfWidth << 8) / bestDist;
                    aimDx = bestX * scale >> 8;
                    aimDy = bestY * scale >> 8;
                    aimSpread = offset;
                    aimDistance = arcWidth;
                }

                return planMove(priority);
            }
        }
    }

    private final boolean takeCover(int priority) {
        // This only applies with stateFlags bit 4 set and Effects direction no longer than 256.
        // The aim is zeroed before claiming.
        if((stateFlags & 4) != 0 && Rng.length2(Effects.dirX, Effects.dirY) <= 256) {
            aimRate = 0;
            aimX = 0;
            aimY = 0;
            delay = 0;
            Effects.claim(this, false);
            setAction(priority, true);
            return true;
        } else {
            return false;
        }
    }

    private final boolean approachUnit(Piece unit, boolean strict, int priority) {
        if(!isVisibleToPlayer()) {
            return false;
        } else {
            int targetX;
            int targetY;
            int tmp;
            if(unit != null && unit != this) {
                if(side == 0) {
                    tmp = 13440;
                } else {
                    tmp = -13440;
                }

                int unitY;
                // Near the middle (|posX| < 9216) the push runs straight along x. Further out it
                // also pulls toward y = 0.
                if(Rng.abs(unit.posX) < 9216) {
                    unitY = unit.posY;
                } else {
                    unitY = 0;
                }

                int dx = tmp - unit.posX;
                int dy = unitY - unit.posY;
                int dist = Rng.length2(dx, dy);
                // The lead distance beyond the unit is separation * 83 / 256 + 768, turned into an
                // 8-bit scale of the unit-to-goal vector. For example, a separation of 2560 gives
                // 830 + 768 = 1598.
                dist = (Rng.length2(unit.posX - posX, unit.posY - posY) * 83 / 256 + 768 << 8) / dist;
                targetX = unit.posX + (dx * dist >> 8);
                targetY = unit.posY + (dy * dist >> 8);
                // The target is clamped to x within ±11904 on the attacking side and to y within
                // ±7168.
                if(side == 0 && targetX > 11904) {
                    targetX = 11904;
                } else if(side == 1 && targetX < -11904) {
                    targetX = -11904;
                }

                if(targetY > 7168) {
                    targetY = 7168;
                } else if(targetY < -7168) {
                    targetY = -7168;
                }
            } else {
                if(strict) {
                    return false;
                }

                if(side == 0) {
                    tmp = 10624;
                } else {
                    tmp = -10624;
                }

                targetX = tmp;
                targetY = 0;
            }

            // tmp is reused here to hold the planAim result.
            if((tmp = planAim(targetX, targetY, 0, 0, 355, true)) == 0) {
                if((!strict || hasClearShot(1024)) && planMove(priority)) {
                    // aimPoint and activeChannel are recorded only for a real unit, not for the
                    // fallback spot.
                    if(unit != null) {
                        aimPoint[0] = targetX;
                        aimPoint[1] = targetY;
                        activeChannel = unit;
                    }

                    return true;
                } else {
                    return false;
                }
            } else if(strict) {
                return false;
            } else if(tmp == 3) {
                // 90880 is 355 << 8, so this rescales the aim to exactly 355.
                int scale = 90880 / aimDistance;
                aimDx = aimDx * scale >> 8;
                aimDy = aimDy * scale >> 8;
                aimSpread = aimSpread * scale >> 8;
                aimDistance = 355;
                return planMove(priority);
            } else {
                return moveToward(unit, 0, 355, strict, priority);
            }
        }
    }

    private final boolean moveToward(Piece target, int aimMin, int aimMax, boolean strict, int priority) {
        if(!isVisibleToPlayer()) {
            return false;
        }

        int planResult;
        if(target != null && target != this) {
            if((planResult = planAim(target.aimX3, target.aimY3, 0, aimMin, aimMax, true)) == 0) {
                return (!strict || hasClearShot(1024)) && planMove(priority);
            }

            if(strict) {
                return false;
            }

            if(planResult == 3) {
                int scale = (aimMax << 8) / aimDistance;
                aimDx = aimDx * scale >> 8;
                aimDy = aimDy * scale >> 8;
                aimSpread = aimSpread * scale >> 8;
                aimDistance = aimMax;
                return planMove(priority);
            }
        } else if(strict) {
            return false;
        }

        return moveToRange(0, 256, priority);
    }

    private final boolean holdPosition(int aimMin, int aimMax, int mode, int priority) {
        if(!isVisibleToPlayer()) {
            return false;
        } else if(findTarget(aimMin, aimMax, mode == 2, true) != null) {
            return planMove(priority);
        } else if(mode != 0) {
            return false;
        } else {
            return moveToRange(0, 256, priority);
        }
    }

    private final boolean tryEngageItem(int priority) {
        if(!isVisibleToPlayer()) {
            return false;
        } else {
            int result;
            if(League.items[side] != null && League.items[side] != this) {
                result = planAim(League.items[side].aimX3, League.items[side].aimY3, 505, 900, 398, false);
            } else {
                int edgeX;
                if(side == 0) {
                    edgeX = 10624;
                } else {
                    edgeX = -10624;
                }

                result = planAim(edgeX, 0, 505, 900, 398, false);
            }

            if(result == 3) {
                // 101888 is 398 << 8, which rescales the aim to 398.
                int scale = 101888 / aimDistance;
                aimDx = aimDx * scale >> 8;
                aimDy = aimDy * scale >> 8;
                aimSpread = aimSpread * scale >> 8;
                aimDistance = 398;
            } else if(aimDot < -arcThreshold && League.currentTarget == this) {
                return moveToRange(900, 398, priority);
            }

            return planMove(priority);
        }
    }

    private final boolean advanceBy(int dist, int range, int priority) {
        if(!isVisibleToPlayer()) {
            return false;
        } else {
            // This uses the same range geometry as tryHeatShot. aimSpread and aimDistance are set
            // once here and kept for every outcome.
            int radial = Rng.sqrt(((dist - Effects.curveLimit << 8)));
            int weight = ((radial + Rng.sqrt(dist - 505 << 8)) * bufferLarge) >> 8;
            aimSpread = (radial * bufferSmall) >> 8;
            aimDistance = range;
            int halfWidth = Rng.sqrt(range * range - aimSpread * aimSpread);
            int threshold = weight * halfWidth >> 8;
            int cosH = Rng.cos(heading);
            int sinH = Rng.sin(heading);
            byte[] order = League.orderTable[side];

            for(int i = 0; i < 11; ++i) {
                Piece cand;
                if((cand = League.sprites[order[i]]).destroyed) {
                    aimDx = halfWidth * cosH >> 8;
                    aimDy = halfWidth * sinH >> 8;
                    return planMove(priority);
                }

                aimDx = cand.posX - posX;
                aimDy = cand.posY - posY;
                // A teammate qualifies when its distance is within 512 of threshold and it lies in
                // the forward cone. Its direction is then scaled to halfWidth.
                if((distance2 = Rng.length2(aimDx, aimDy)) != 0 && Rng.abs(distance2 - threshold) <= 512 && aimDx * cosH + aimDy * sinH >= distance2 * arcThreshold) {
                    int scale;
                    aimDx = ((scale = (halfWidth << 8) / distance2) * aimDx) >> 8;
                    aimDy = (scale * aimDy) >> 8;
                    return planMove(priority);
                }
            }

            aimDx = halfWidth * cosH >> 8;
            aimDy = halfWidth * sinH >> 8;
            return planMove(priority);
        }
    }

    private final boolean pursue(Piece target, boolean strict, int priority) {
        int planResult;
        // Side 0 may pursue without being ready. Other sides must pass isReady(0).
        if(side != 0 && !isReady(0)) {
            return false;
        } else if(!isVisibleToPlayer()) {
            return false;
        } else if(target != null && target != this) {
            if((planResult = planAim(target.aimX3, target.aimY3, 0, 0, 355, true)) == 0) {
                if((!strict || hasClearShot(1024)) && planMove(priority)) {
                    assignEscort(target);
                    return true;
                } else {
                    return false;
                }
            }

            if(strict) {
                return false;
            }

            if(planResult == 3) {
                int scale = 90880 / aimDistance;
                aimDx = aimDx * scale >> 8;
                aimDy = aimDy * scale >> 8;
                aimSpread = aimSpread * scale >> 8;
                aimDistance = 355;
                return planMove(priority);
            }
        }

        if(strict) {
            return false;
        }

        return moveToRange(0, 256, priority);
    }

    private final boolean assignEscort(Piece target) {
        if(target != null && target != this) {
            // This records this piece, not the target, as escortTarget. releaseEscort on another
            // piece of the same side relies on that.
            escortTarget = this;
            if(side == 0) {
                // The support point lies 3840 ahead in the attacking direction, capped at
                // League.angleTable[side]. Sides other than 0 and 1 leave aimPoint[0] unchanged.
                aimPoint[0] = posX + 3840;
                if(aimPoint[0] > League.angleTable[side]) {
                    aimPoint[0] = League.angleTable[side];
                }
            } else if(side == 1) {
                aimPoint[0] = posX - 3840;
                if(aimPoint[0] < League.angleTable[side]) {
                    aimPoint[0] = League.angleTable[side];
                }
            }

            // The point is placed 2560 from the target toward this piece's y, then clamped to
            // ±8704.
            if(target.posY - posY >= 0) {
                aimPoint[1] = target.posY - 2560;
            } else {
                aimPoint[1] = target.posY + 2560;
            }

            if(aimPoint[1] > 8704) {
                aimPoint[1] = 8704;
            } else if(aimPoint[1] < -8704) {
                aimPoint[1] = -8704;
            }

            activeChannel = this;
            return true;
        } else {
            return false;
        }
    }

    private final boolean releaseEscort() {
        // This applies only to another piece of the same side. A failed approach keeps the escort
        // recorded and sets a goal instead.
        if(escortTarget != null && escortTarget.side == side && escortTarget != this) {
            if(approachUnit(escortTarget, false, 16)) {
                escortTarget = null;
                return true;
            } else {
                aimRate = 111;
                if(League.bestTargets[side] == this) {
                    setGoal(League.moveScores[side][0], League.moveScores[side][1], true, true);
                } else {
                    setGoal(Effects.focusX, Effects.focusY, true, true);
                }

                return false;
            }
        } else {
            return false;
        }
    }

    private final boolean continueAttack() {
        if(activeChannel == this) {
            // The attack continues while both this piece and the focus are at least 1024 from
            // aimPoint. Otherwise the channel is dropped.
            if(Rng.length2(aimPoint[0] - posX, aimPoint[1] - posY) >= 1024 && Rng.length2(aimPoint[0] - Effects.focusX, aimPoint[1] - Effects.focusY) >= 1024) {
                setGoal(aimPoint[0], aimPoint[1], true, false);
                aimRate = 111;
                attackPhase = 1;
                return true;
            }

            activeChannel = null;
        }

        return false;
    }

    private final boolean engageUnit(Piece target, boolean strict, int priority) {
        if(!isVisibleToPlayer()) {
            return false;
        } else {
            if(target != null) {
                if(planAim(target.posX, target.posY, 208, 528, 199, true) == 0) {
                    // Moves from here are issued at priority 29 whatever priority is passed in.
                    if((!strict || hasClearShot(1024)) && planMove(29)) {
                        return true;
                    }

                    return false;
                }
            } else {
                byte[] order = League.orderTable[side];

                for(int i = 0; i < 11; ++i) {
                    Piece cand;
                    if((cand = League.sprites[order[i]]).destroyed) {
                        break;
                    }

                    if(cand != this && planAim(cand.posX, cand.posY, 208, 528, 199, true) == 0 && (!strict || hasClearShot(1024))) {
                        return planMove(29);
                    }
                }
            }

            if(strict) {
                return false;
            } else {
                return moveToRange(528, 199, 29);
            }
        }
    }

    private final boolean rushBase(int priority) {
        if(!isVisibleToPlayer()) {
            return false;
        } else {
            int baseX = 13440;
            if(side == 1) {
                baseX = -13440;
            }

            int baseY = 0;
            if(lateralOffset > 0) {
                baseY += 837;
            } else if(lateralOffset < 0) {
                baseY += -837;
            }

            int range;
            // The range grows from 355 toward 426 as angleSeed rises, so an angleSeed of 100 gives
            // 355 + 46 = 401. From 153 up it is fixed at 426.
            if(angleSeed < 153) {
                range = 355 + (angleSeed * 118 >> 8);
            } else {
                range = 426;
            }

            aimDx = baseX - posX;
            aimDy = baseY - posY;
            if((distance2 = Rng.length2(aimDx, aimDy)) == 0) {
                return false;
            } else if(aimDx * Rng.cos(heading) + aimDy * Rng.sin(heading) < -distance2 * arcThreshold && distance3 > aimRate) {
                return false;
            } else {
                int spreadLimit;
                // The lift jumps from 56 at angleSeed 153 to 66 just above it, and a curveLimit
                // above 416 lowers it by 28.
                if(angleSeed <= 153) {
                    spreadLimit = 28 + (angleSeed * 47 >> 8);
                } else {
                    spreadLimit = 66 + ((angleSeed - 153) * 69 >> 8);
                }

                if(Effects.curveLimit > 416) {
                    spreadLimit -= 28;
                }

                int scale = (range << 8) / distance2;
                aimDx = aimDx * scale >> 8;
                aimDy = aimDy * scale >> 8;
                aimSpread = spreadLimit * range >> 8;
                int len;
                // The flat aim plus lift is renormalised so the 3D length equals range. For
                // example, range 400 with a lift of 87 has length 409, and the scale of 250
                // shrinks every component.
                if((len = Rng.length3(aimDx, aimDy, aimSpread)) == 0) {
                    return false;
                } else {
                    scale = (range << 8) / len;
                    aimDx = aimDx * scale >> 8;
                    aimDy = aimDy * scale >> 8;
                    aimSpread = aimSpread * scale >> 8;
                    aimDistance = range;
                    return planMove(priority);
                }
            }
        }
    }

    private final boolean launchFromEdge(boolean nearLane, int clearance, int priority) {
        if(!isReady(0)) {
            return false;
        } else if(!isVisibleToPlayer()) {
            return false;
        } else {
            int edgeX;
            if(side == 0) {
                edgeX = 13440;
            } else {
                edgeX = -13440;
            }

            // == binds tighter than ^, so this is (edgeX > posX) ^ (side == 0). It rejects a
            // side-0 piece at or beyond x 13440 and a side-1 piece below x -13440.
            if((edgeX > posX) ^ side == 0) {
                return false;
            } else {
                int laneY;
                if(nearLane) {
                    // A near lane lands on one side of y = 0 at random. Otherwise the lane is
                    // anywhere around the middle.
                    if(Rng.random(2) == 0) {
                        laneY = 546 + Rng.random(546);
                    } else {
                        laneY = -546 - Rng.random(546);
                    }
                } else {
                    laneY = Rng.random(2186) - 1093;
                }

                aimDx = edgeX - posX;
                aimDy = laneY - posY;
                int spanY;
                if((distance2 = Rng.length2(aimDx, aimDy)) > 1408) {
                    spanY = Rng.random(468) + 156 + 36;
                } else {
                    spanY = Rng.random(156) + 36;
                }

                aimSpread = spanY - Effects.curveLimit;
                int halfA = distance2 << 3 >> 8;
                int halfB = aimSpread << 3 >> 7;
                int disc;
                // A negative discriminant means no launch curve reaches the chosen lane point, so
                // nothing is issued.
                if((disc = 708 * (708 - halfB) - halfA * halfA) < 0) {
                    return false;
                } else {
                    // The shift applies to the whole sum: (708 - halfB / 2 + sqrt(disc)) << 7.
                    // With horizontal = sqrt(lift) and aimSpread = sqrt(181476 - lift), and 181476
                    // = 426 * 426, the aim vector is about 426 long, matching aimDistance.
                    int lift = 708 - (halfB >> 1) + Rng.sqrt(disc) << 7;
                    int horizontal = Rng.sqrt(lift);
                    aimDx = aimDx * horizontal / distance2;
                    aimDy = aimDy * horizontal / distance2;
                    aimSpread = Rng.sqrt(181476 - lift);
                    aimDistance = 426;
                    // A negative clearance skips the clear-shot check.
                    if(clearance >= 0 && !hasClearShot(clearance)) {
                        return false;
                    } else {
                        return planMove(priority);
                    }
                }
            }
        }
    }

}
