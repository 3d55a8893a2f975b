/*
 * Holds a fixed set of opponent identifiers, each a name followed by a space and a version, and
 * answers whether a given identifier is in it. Shield asks it once per battle, and only when not
 * every opponent is targeted.
 */
package predictability;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Opponents, by name and version, that are shield targets.
 */
public final class ListedBots {

    /**
     * Built once at class load by splitting one comma-joined literal on commas. Each piece is kept
     * exactly as written, so a lookup must match the full name, the single space and the version
     * text character for character, with case preserved and no trimming. The HashSet drops any
     * repeated entry, and the unmodifiable wrapper makes add or remove calls throw
     * UnsupportedOperationException, so the set cannot change after loading. Versions are free
     * text rather than numbers, so listing one version of a bot says nothing about another
     * version. Because the set is a raw type, contains accepts any object.
     */
    private static final Set names = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            ("ags.micro.Carpet 1.1,ahf.r2d2.R2d2 0.86,AIR.iRobot 1.0,amk.ChumbaMini 0.2,apv.AspidReloaded 0.6,apv.LauLectrik 1.2,"
                    + "apv.MicroAspid 1.8,apv.test.Virus 0.6.1,ar.horizon.Horizon 1.2.2,arthord.KostyaTszyu Beta2,ary.FourWD 1.3d,"
                    + "ary.Help 1.0,ary.micro.Weak 1.2,ary.mini.Nimi 1.0,ary.SMG 1.01,asm.Statistas 0.1,aw.Gilgalad 1.99.5c,"
                    + "axeBots.Musashi 2.18,bing2.Melody 1.3.1,bjl.LoneDragon 0.5,brainfade.Fallen 0.63,buba.Archivist 0.1,"
                    + "bvh.fnr.Fenrir 0.36l,bvh.frg.Friga 0.112dev,bvh.mini.Fenrir 0.39,bvh.mini.Freya 0.55,can.Pookie 1.1,"
                    + "casey.Flee 1.0,cbot.agile.Nibbler 0.2,cf.proto.Shiva 2.2,cf.star.Star2 1.23,CharlieN.Omega.Omega 1.03,"
                    + "chase.pm.Pytko 1.0,cjm.chalk.Chalk 2.6.Be,cjm.Charo 1.1,cjm.Che 1.2,cjm.Chomsky 1.5,"
                    + "com.cohesiva.robocode.ManOwaR 1.0,com.spp.robocode.MostlyHarmless 010,css.Delitioner 0.11,cuoq.Kakera 1.0,"
                    + "cx.micro.Smoke 0.96,cx.micro.Spark 0.6,cx.mini.BlackSwans 0.60,cx.mini.Nimrod 0.55,"
                    + "davidalves.Firebird 0.25,davidalves.net.DuelistMicroMkII 1.1,davidalves.net.DuelistMini 1.1,"
                    + "de.erdega.robocode.Polyphemos 0.4,dft.Cyanide 1.90,dft.Cyprus 3.0,dft.Virgin 1.25,DM.mega.Bezier 1.618fprrr,"
                    + "DM.Mijit .3,dmh.robocode.robot.BlackDeath 9.2,dummy.micro.Sparrow 2.5,dz.Caedo 1.4,"
                    + "EH.kms.LightningStorm 0.11B,ej.ChocolateBar 1.1,element.Earth 1.1,ers.micro.ISuck.ISuckMicro 0.1f,"
                    + "ers.micro.speusippus.Speusippus 0.3,ers.nano.gokdeniz.Gokdeniz 1.5b,ers.nano.iSuck.ISuckNano 1.0a,"
                    + "ers.nano.meroka.Meroka 1.8a,ers.nano.nekolh.Nekolh 1.4d,exauge.GateKeeper 1.1.121g,exauge.LemonDrop 1.6.130,"
                    + "florent.small.LittleAngel 1.8,fnc.bandit2002.Bandit2002 4.0.2,frag.FragBot 1.0,fromHell.C22H30N2O2S 2.2,"
                    + "fromHell.C4H10O 1.5.1,gh.micro.Grinnik 1.0,grybgoofy.GoofyBot 0.10,ha2.T3 0.2,ins.MobyNano 0.8,"
                    + "jam.micro.RaikoMicro 1.44,jam.mini.Raiko 0.43,jbot.Rabbit2 1.1,jcs.Decepticon 2.5.3,jekl.DarkHallow .90.9,"
                    + "jekl.Jekyl .70,jekl.mini.BlackPearl .91,jk.mini.CunobelinDC 1.2,kawigi.f.FhqwhgadsMicro 1.0,"
                    + "kawigi.mini.Coriantumr 1.1,kawigi.mini.Fhqwhgads 1.1,kawigi.sbf.FloodHT 0.9.2,kawigi.sbf.FloodMini 1.4,"
                    + "kc.micro.Needle 0.101,kc.micro.Thorn 1.252,kc.micro.WaveShark 0.5,kc.serpent.Hydra 0.21,"
                    + "kcn.unnamed.Unnamed 1.21,kenran.Bakko v1.0.1,kid.Gladiator .7.2,kid.Toa .0.5,kinsen.nano.Quarrelet 1.0,"
                    + "KiraNL.Cataris 1.0,KiraNL.ChupaLite 0.4,kms.Golden 0.10,Krabb.krabby.Krabby 1.18b,kvk.HebusLeTroll 0.35,"
                    + "learn.ISmart 2.0s,lrem.magic.TormentedAngel Antiquitie,lrem.micro.FalseProphet Alpha,lucasslf.Dodger 1.0,"
                    + "lucasslf.HariSeldon 0.2.1,lucasslf.Wiggins 0.6,metal.small.dna2.MCoolDNA 1.5,metal.small.MCool 1.21,"
                    + "mk.Alpha 0.2.1,mladjo.Grrrrr 0.9,mladjo.Startko 1.0,mld.Moebius 2.9.3,mnt.AHEB 0.6a,mnt.SurferBot 0.2.5,"
                    + "mrm.MightyMoose .2,myl.micro.Avipes 1.00,myl.micro.NekoNinja 1.30,nat.Hikari dev0001,nat.nano.Ocnirp 1.73,"
                    + "NDH.GuessFactor 1.0,ngf.nano.Sparky 0.1.5,nkn.mini.Jskr0 0.1,nz.jdc.nano.NeophytePattern 1.1,"
                    + "nz.jdc.nano.PatternAdept 1.0,oog.micro.Claudius 1.11,oog.micro.MagicD3 0.41,oog.micro.SavantMicro 1.1,"
                    + "oog.mini.AlphaDragon 0.1,oog.nano.Fuatisha 1.1,origin.SleepSiphon 1.7b,ouroboros.Dragon 0.0.3,"
                    + "pe.mini.SandboxMini 1.2,pe.minimelee.SandboxMiniMelee 1.1,pez.clean.Swiffer 0.2.9,pez.gloom.GloomyDark 0.9.2,"
                    + "pez.mako.Mako 1.5,pez.rumble.Ali 0.4.9,ph.micro.Pikeman 0.4.5,ph.mini.Archer 0.6.6,ph.musketeer.Musketeer 0.6,"
                    + "pkbots.BoyTDSurfer 1.0,pkdeken.Paladin 1.0,PkKillers.PkAssassin 1.0,pl.Patton.GeneralPatton 1.54,"
                    + "Polkwane.Intensive 1.0,projectx.TestNano 1.0,qwaker00.Ahchoo 1.6,racso.Crono 1.0,racso.Frog 0.9,"
                    + "rdt.AgentSmith.AgentSmith 0.5,rdt199.Warlord 0.73,reaper.Reaper 1.1,rjw.RabidWombat 0.71,robar.micro.Gladius 1.15,"
                    + "robar.nano.BlackWidow 1.3,robar.nano.MosquitoPM 1.0,robar.nano.Prestige 1.0,robar.nano.Pugio 1.49,"
                    + "rsim.mini.BulletCatcher 0.4,rsk1.RSK1 4.0,ry.LightningBug 1.0,ry.VirtualGunExperiment 1.2.0,rz.Aleph 0.34,"
                    + "rz.Apollon 0.23,rz.GlowBlow 2.31,rz.GlowBlowMelee 1.4,sheldor.nano.PointInLine 1.0,shinh.Entangled 0.3,"
                    + "simonton.beta.LifelongObsession 0.5.1,simonton.GFNano_D 3.1b,simonton.mega.SniperFrog 1.0.fix2,"
                    + "simonton.micro.GFMicro 1.0,simonton.micro.WeeklongObsession 3.4.1,simonton.mini.WeeksOnEnd 1.10.4,"
                    + "slugzilla.Basilite 0.13,slugzilla.ButtHead 2.0,slugzilla.OrbitGF 1.0,slugzilla.OrbitPattern 1.1,"
                    + "slugzilla.OscillateGF 1.0,slugzilla.OscillatePattern 1.0,slugzilla.RandomGF 1.0,slugzilla.RandomPattern 1.0,"
                    + "slugzilla.SquirmyToad 3.9,sm.Devil 7.3,spinnercat.Kitten 1.6,spinnercat.mega.Tardis 1.2,"
                    + "starpkg.StarViewerZ 1.26,stefw.Tigger 0.0.23,stelo.Chord 1.0,stelo.Liblix 0.3.1,stelo.MatchupMicro 1.2,"
                    + "stelo.MatchupWS 1.2c,stelo.MoojukNano 1.2,stelo.Spread 0.9,stelo.UnfoolableNano 1.0,suh.nano.RandomPM 1.02,"
                    + "supersample.SuperMercutio 1.0,syl.Centipede 0.5,synapse.rsim.GeomancyBS 0.11,tcf.Repat3 2,TCMI.Enyo 0.4,"
                    + "theo.avenge.Pequod 1.0,theo.Hydrogen 2.1r,theo.QuarkSoup 1.5fga,theo.real.Ahab 1.0,theo.simple.Bones 1.0,"
                    + "theo.Tungsten 1.0a,throxbot.ThroxBot 0.1,tide.pear.Pear 0.62.1,timmit.TimmiT 0.22,tkt.RedShift 1.1.CS.0,"
                    + "tm.Yuugao 1.0,trab.Crusader 0.1.7,trab.nano.AinippeNano 1.3,tw.Exterminator 1.0,ultra.Defender 1.2,"
                    + "vic.Locke 0.7.5.5,voidious.mini.Komarious 1.88,vuen.Fractal 0.55,WarfaJibril.Jibril_Warfa_Andromeda 1.11,"
                    + "wcsv.Engineer.Engineer 0.5.4,whind.Constitution 0.7.1,whind.Strength 0.6.4,wiki.mini.BlackDestroyer 0.9.0,"
                    + "wiki.mini.Griffon 0.1,wiki.mini.Sedan 1.0,wiki.nano.RaikoNano 1.1,wilson.Chameleon 0.91,wompi.Numbat 2.1,"
                    + "zen.Lindada 0.2")
                    .split(","))));

    /**
     * Answers by exact membership, so a name with a different version, extra whitespace or other
     * capitalisation is not listed. Null returns false before the lookup. The lookup is a hash
     * probe, constant time on average however many names are stored.
     */
    public static boolean isListed(final String bot) {
        return bot != null && names.contains(bot);
    }
}
