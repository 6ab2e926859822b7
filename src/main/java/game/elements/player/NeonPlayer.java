/*
 * Drives one player's pacman-style avatar through each frame: movement, eating, drunkenness,
 * weight and police detox, plus mouth animation and tinted rendering. gameStep is the hub: it
 * moves in two half steps, gathers nearby food into the game's shared eatenFood list, then feeds
 * each item to eat, applies medikits and decays wobble, size and speed. Drunk state is mirrored
 * into the game-wide drunkPlayers list and callPolicePlayer slot by setDetox. initGraphic must run
 * before initRendering, because it fills the phase texture array that render then picks from and
 * recolours.
 */
package game.elements.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import app.BaseActivity;
import app.CoreApplication;

import display.gl.MultisegmentTexture;

import game.BaseGame;
import game.GameHelper;
import game.NeonGame;
import game.PlayerInfo;
import game.RemoteDevice;
import game.SpriteFactory;
import game.elements.ComputerAuto;
import game.elements.ComputerPolicajt;
import game.elements.EffectBubble;
import game.elements.Food;
import game.elements.PacFood;
import game.elements.PoliceAction;
import game.elements.Room;
import game.elements.SceneElement;
import game.elements.SpecFood;
import game.geometry.Calculate;
import game.graphics.ColorCategory;
import game.graphics.NeonTexture;
import game.graphics.NeonTextureSegment;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import media.MediaManager;

public class NeonPlayer extends Player
{
	/**
	 * Limits on the fatness squash and on wobble; beer and cocktails may push wobble up to
	 * MAXWOBBLY + EXTMAXWOBBLY, which is 9.
	 */
	private int        MAXFATTY         = 9;
	private int        MAXWOBBLY        = 6;
	private int        EXTMAXWOBBLY     = 3;
	/**
	 * Drawn once per player, from 2.3 up to just under 4.0 seconds, so players do not all go idle
	 * in step.
	 */
	private float      IDLE_TIME_LIMIT  = ( CoreApplication.rand.nextFloat() * 1.7f + 2.3f ); // sekund
	private float      MOUTH_PHASE_TIME = 0.23f;                                              // sekund
	/**
	 * Length of one full idle open-and-close mouth cycle, also random per player, from 3.3 up to
	 * just under 5.0 seconds.
	 */
	private float      MOUTH_IDLE_TIME  = ( CoreApplication.rand.nextFloat() * 1.7f + 3.3f ); // sekund
	public  boolean    hasControl       = true;
	public  ComputerPolicajt policajt   = null;
	public  ComputerAuto     targetAuto = null;
	private float      playerSize;
	private float      fatty            = 0;
	private float      wobbly           = 0;
	private float      idleTime         = 0; // sekund
	private float      mouthTime        = 0; // sekund
	private float      playerSpeed;
	private float      extraSpeedInterval = 0;
	private int        extraSpeedValue    = 0;
	/**
	 * Target sway offset that decays toward zero; smoothWobbly chases it so the heading changes
	 * gradually.
	 */
	private float      wobblyAngle        = 0;  // plus nebo minus
	private float      smoothWobbly       = 0;  // plynuly uhel kam se aktualne diva
	private boolean    bNaselDrink;
	private boolean    bNaselJidlo;
	private boolean    bSpecFood;
	private int        iMedikit;
	private int        TEX_SIZE         = 256;
	/**
	 * Number of pre-drawn mouth frames; phase i maps to openness i/12, running from 0 to 1.
	 */
	int                TEX_PHASES       = 13;
	private MultisegmentTexture[] phaseTextures    = new MultisegmentTexture[ TEX_PHASES ];
	private float                 scoreFactor      = 0;
	private boolean    detox;

	/**
	 * A player without control, such as one being handled by police, counts as inactive even if
	 * the base class says otherwise.
	 */
	@Override public boolean isActive()
	{
		return super.isActive() && hasControl;
	}

	public NeonPlayer( PlayerInfo pi, RemoteDevice rdev)
	{
		super( pi, rdev );

        ResetSize();
        ResetSpeed();

		detox = false;
		setBoundingArea( BaseGame.game().getGameArea() );

		if ( rdev != null )
		{
			setName( "remote-player" );
			initFlutterEffect( 3, 2, 0, 0, 0.07f, 0.13f );
		}
		else
		{
			setName( "pacman" );
			initFlutterEffect( 3, 2, 0, 0, 0.7f, 1.3f );
		}
	}

	/**
	 * Cocktail bonus speed is added on top of the base speed without changing the stored speed.
	 */
	@Override public float getSpeed()
	{
		return super.getSpeed() + extraSpeedValue;
	}

	/**
	 * The reported heading includes the drunk sway; getMoveDirection returns the heading without
	 * it.
	 */
	@Override public float getDirection()
	{
		return super.getDirection() + smoothWobbly;
	}

	public float getMoveDirection()
	{
		return super.getDirection();
	}

	public float getPlayerSize()
	{
		return playerSize;
	}

	public void ResetSize()
	{
		playerSize = STANDARDSIZE;
		setAdaptSize( getSize() );
	}
	public void ResetSpeed()
	{
		playerSpeed = STANDARDSPEED;
	}

	@Override public void onRemove()
	{
		super.onRemove();
		setDetox( false );
	}

	/**
	 * Keeps membership in drunkPlayers in step with the flag, so repeated calls never add this
	 * player twice. The first drunk player fills the empty callPolicePlayer slot, and the slot is
	 * cleared only if it points at this player.
	 */
	public void setDetox( boolean detox )
	{
		this.detox = detox;
		if ( detox && !NeonGame.game().drunkPlayers.contains( this ) )
		{
			NeonGame.game().drunkPlayers.add( this );
			if ( NeonGame.game().callPolicePlayer == null )
				NeonGame.game().callPolicePlayer = this;
		}
		else if ( !detox && NeonGame.game().drunkPlayers.contains( this ) )
		{
			NeonGame.game().drunkPlayers.remove( this );
			if ( NeonGame.game().callPolicePlayer == this )
				NeonGame.game().callPolicePlayer = null;
		}
	}

	public void detoxize()
	{
		ResetSize();
        ResetSpeed();
		setDetox( false );
	}

	public MultisegmentTexture[] getPhaseTextures()
	{
		return phaseTextures;
	}

	/**
	 * Builds one segment of three stacked layers from drawPacmanLayer layers 1 to 3, tagged
	 * primary, secondary and border so render can recolour each one. Frames are drawn with zero
	 * drunkenness; the drunk tint is applied later through the colour categories.
	 */
	private MultisegmentTexture drawGraphic( float drunk,float  phase )
	{
		MultisegmentTexture mst = new MultisegmentTexture();
		NeonTextureSegment angleseg = new NeonTextureSegment();
		for ( int layer = 0; layer < 3; layer++ )
		{
			Bitmap glBitmap = Bitmap.createBitmap( TEX_SIZE, TEX_SIZE, Bitmap.Config.ARGB_8888 );
			glBitmap.eraseColor( Color.TRANSPARENT );
			Canvas c = new Canvas( glBitmap );

			RectF rec = new RectF( TEX_SIZE * ( 0.05f ), TEX_SIZE * ( 0.05f ), TEX_SIZE * ( 0.95f ), TEX_SIZE * ( 0.95f ) );
			BaseGame.helper().drawPacmanLayer( c, rec, getPlayerInfo().getPlayerColor(), (layer + 1), 0, drunk, phase );

			NeonTexture at;
			switch ( layer )
			{
				case 0:
					at = new NeonTexture( ColorCategory.PRIMARY_COLOR );
					break;
				case 1:
					at = new NeonTexture( ColorCategory.SECONDARY_COLOR );
					break;
				default:
					at = new NeonTexture( ColorCategory.BORDER );
			}
			at.setBitmap( glBitmap );
			angleseg.addTexture( at );
		}
		mst.appendSegment( angleseg );
		return mst;
	}

	@Override public void initGraphic()
	{
		// Fills every phase slot, so render can index any value from 0 to TEX_PHASES-1.
		for(int i=0;i<TEX_PHASES;i++){

			float phase = 1.0f*i/(TEX_PHASES-1);
			phaseTextures[i] = drawGraphic( 0 , phase );
		}
	}

	@Override public void initRendering()
	{
		for(int i=0;i<TEX_PHASES; i++)BaseGame.scene().addGLElement( phaseTextures[i] );
	}

	@Override public void deinitRendering()
	{
		for(int i=0;i<TEX_PHASES; i++) BaseGame.scene().removeGLElement( phaseTextures[i] );
	}

	@Override public void render()
	{
		// stage and phaseIndex are declared outside the try so the catch can log how far rendering
		// got.
		int stage = 0;
		int phaseIndex=-1;
		try
		{
			if ( !visible ) return;
			if ( !playerAlive ) return; // zobrazi se jen kdyz je objekt zivy

			float phase;
			// While active the mouth snaps between closed and open, open in the second half of
			// each 0.23 s cycle. Once idle, phase rises from 0 to 2 over MOUTH_IDLE_TIME and is
			// folded back above 1. Example: MOUTH_IDLE_TIME 4 and 3 s past the limit gives 6/4 =
			// 1.5, folded to 0.5, which is frame 6.
			if ( idleTime < IDLE_TIME_LIMIT)
			{
				// otevirani a zavirani pusy
				if ( mouthTime > MOUTH_PHASE_TIME / 2 ) // klepe hubou
					phase = 1;
					else
					phase = 0;
			}
			else
			{
				phase = ( ( idleTime - IDLE_TIME_LIMIT ) * 2 ) / ( MOUTH_IDLE_TIME );
				if ( phase > 1 ) phase = 2 - phase;
			}

			phaseIndex = (int) ( ( TEX_PHASES - 1 ) * phase );
			// phase can reach exactly 1, which maps to frame 12; the clamp guards the upper end.
			if ( phaseIndex > TEX_PHASES - 1 ) phaseIndex = TEX_PHASES - 1;

			setGlElement(getPhaseTextures()[phaseIndex]);

			// Recolours the shared frame every render from the current wobble, so the same
			// textures show sober and drunk tints.
			for ( int layer = 0; layer < 3; layer++ )
			{
				int color = BaseGame.helper().getPacmanColor( getPlayerInfo().getPlayerColor(), (layer + 1), getPlayerInfo().getWobbly() );
				ColorCategory kategorie;
				switch ( layer )
				{
					case 0:
						kategorie = ColorCategory.PRIMARY_COLOR;
						break;
					case 1:
						kategorie = ColorCategory.SECONDARY_COLOR;
						break;
					default:
						kategorie = ColorCategory.BORDER;
						break;
				}
				getPhaseTextures()[ phaseIndex ].setColor( kategorie, color );
			}

			stage = 1;
			float dirFix = getControllerDirection();
			boolean flippedY = getFlipY();
			while ( dirFix < 0 ) dirFix += 0x168;
			while ( dirFix > 0x168 ) dirFix -= 0x168;
			// The thresholds leave a small gap near 0x59..0x5b and 0x10f..0x121 where neither test
			// fires. That gap keeps the vertical flip from toggling every frame when the
			// controller sits on a boundary.
			if ( flippedY && ( dirFix < 0x59 || dirFix > 0x10f ) ) setFlipY( false );
			if ( !flippedY && ( dirFix > 0x5b && dirFix < 0x121 ) ) setFlipY( true );

			setRotation( getDirection(), 0, 0 );

			super.render();

		}
		catch ( Exception ex )
		{
			String s = String.format( Locale.ENGLISH, "NeonPlayer.render() '%s' phaseIndex=%d, err=%d, %s", getName(),
					phaseIndex, stage, ex.getMessage() );
			CoreApplication.logMsg( s );
		}

	}

	/**
	 * Sends any assigned car's police back to it and cancels the action, then always resets size,
	 * speed and detox, even with no car.
	 */
	public void recallAuto()
	{
		CoreApplication.logMsg( "Player.recallAuto()" );
		if ( targetAuto != null )
		{
			targetAuto.getParent().CopsGoToCar();
			NeonGame.game().CancelPoliceAction( this );
			targetAuto = null;
		}
		detoxize();
	}

	/**
	 * One medikit removes six wobble points and half of the size range above standard, both
	 * clamped at the minimum. Only the first police action that is chasing this player is sent
	 * back; actions in WAIT or RECALL are ignored.
	 */
	public void useMedikit()
	{
		wobbly -= MAXWOBBLY / 1;
		if ( wobbly < 0 ) wobbly = 0;
		playerSize -= ( MAXSIZE - STANDARDSIZE ) / 2.0f;
		if ( playerSize < STANDARDSIZE ) playerSize = STANDARDSIZE;

		for ( PoliceAction pa : NeonGame.game().policeActions )
		{
			if ( pa.getTargetPlayer() == this && pa.getCommand() != PoliceAction.Command.WAIT && pa.getCommand() != PoliceAction.Command.RECALL )
			{
				pa.CopsGoToCar();
				return;
			}
		}
	}

	/**
	 * Uses Manhattan distance on truncated integer deltas, so dx 15.7 and dy -8.9 give 15 + 8 = 23
	 * and still count. A food item is queued at most once even if both half-step checks find it.
	 */
	public void CheckForFood()
	{
		PointF pozice = getPosition();
		int deltaX, deltaY;
		for ( PacFood p : NeonGame.game().foodElements )
		{
			deltaX = (int) ( pozice.x - p.getPosition().x );
			deltaY = (int) ( pozice.y - p.getPosition().y );
			if ( Math.abs( deltaX ) + Math.abs( deltaY ) <= 23 )
				if ( !NeonGame.game().eatenFood.contains( p ) ) NeonGame.game().eatenFood.add( p );
		}
	}

	/**
	 * Drives idleTime and mouthTime, the only inputs render uses to pick a mouth frame. Standing
	 * still or losing control accumulates idle time; moving advances the chewing cycle and resets
	 * idle.
	 */
	private void klapatPusou( double elapsedTime )
	{
		//mouth
		if ( !isMoving() || !hasControl )
		{
			boolean wasIdle = idleTime >= IDLE_TIME_LIMIT;
			idleTime += elapsedTime;
			if ( !wasIdle && policajt != null ) // s policajtem se hned prejde do necinnosti
				idleTime = IDLE_TIME_LIMIT;
			boolean isIdle = idleTime >= IDLE_TIME_LIMIT;

			if ( !wasIdle && isIdle )
			{ // prave zacala necinnost - navazat na aktualni stav pusy
				// If the mouth was open when idling starts, idle time jumps half a cycle ahead,
				// where phase equals 1. The idle animation then starts fully open instead of
				// snapping shut.
				if ( mouthTime >= MOUTH_PHASE_TIME / 2 )
				{
					idleTime += MOUTH_IDLE_TIME / 2;
					mouthTime = MOUTH_PHASE_TIME / 2;
				}
				else
				{
					mouthTime = 0;
				}

			}

			// cyklicke opakovani faze necinnosti
			while ( idleTime > IDLE_TIME_LIMIT + MOUTH_IDLE_TIME )
				idleTime -= MOUTH_IDLE_TIME;
		}
		else
		{ // klepat usticky kdyz se hybe a normal controller
			mouthTime += elapsedTime;
			while ( mouthTime > MOUTH_PHASE_TIME ) mouthTime -= MOUTH_PHASE_TIME;
			idleTime = 0;
		}

	}

	public void eat( PacFood f )
	{
		MediaManager.Media zvuk = MediaManager.Media.NONE;
		bSpecFood = false;

		int stage=1;
		try
		{
			switch ( f.getType() )
			{
				// Weight above 45 becomes fatty, capped at 9, and each point costs 3 speed.
				// Example: size 48 gives fatty 3 and speed STANDARDSPEED - 9.
				case BURGER:
					bNaselJidlo = true;
					playerSize = playerSize + 1;
					if ( playerSize > MAXSIZE ) playerSize = MAXSIZE;
					fatty = ( playerSize > 45 ) ? playerSize - 45
							: 0;
					if ( fatty > MAXFATTY ) fatty = MAXFATTY;

					playerSpeed = STANDARDSPEED - fatty * 3F;
					break;
				case BEER:
					bNaselDrink = true;
					wobbly = wobbly + 1;
					if ( wobbly > MAXWOBBLY + EXTMAXWOBBLY ) wobbly = MAXWOBBLY + EXTMAXWOBBLY;

					break;
				case DOLAR:
					bSpecFood = true;
					zvuk = MediaManager.Media.FX_DOLAR;
					break;
				case MEDIKIT:
					iMedikit++;
					bSpecFood = true;
					zvuk = MediaManager.Media.FX_MEDIKIT;
					break;
				case GLASS:
					bSpecFood = true;
					wobbly = wobbly + 1;
					if ( wobbly > MAXWOBBLY + EXTMAXWOBBLY ) wobbly = MAXWOBBLY + EXTMAXWOBBLY;
					zvuk = MediaManager.Media.FX_COCKTAIL;
					// Each cocktail restarts the bonus distance and adds 87 speed, capped at 144,
					// so a second cocktail gives 144, not 174.
					extraSpeedInterval = 5000; // delka
					extraSpeedValue += 87;
					if ( extraSpeedValue > 144 ) extraSpeedValue = 144;
				default:
					break;
			}

			stage=2;
			if ( f.getParent() instanceof Room )
			{
				Room r = (Room) f.getParent();
				if ( r.foodPlacesFree[ f.tileIdx ] == true )
					CoreApplication.logMsg( String.format( Locale.ENGLISH, "NeonPlayer.eat() foodPlacesFree[%d]==true!", f.tileIdx ) );

				// When the room spawns a replacement and the player is heavily drunk, with wobble
				// above 4, the new item spins in a random direction at 277 to 610 units with speed
				// rotation/7.
				PacFood newFood = r.eatObject( f, this );
				if ( newFood != null )
					if ( wobbly > 2F * MAXWOBBLY / 3F ) // spadla flaska
					{
						float rotation = CoreApplication.rand.nextFloat() * 333 + 277;
						float speed = rotation / 7;
						rotation *= ( CoreApplication.rand.nextInt( 2 ) == 0 ? 1 : -1 );

						newFood.setRotation( 0, rotation, speed );
					}
			}

			stage=3;
			// The score bubble is shown here, but the points are added by gameStep, which calls
			// getScore again with the same factor.
			int points = f.getScore( scoreFactor );
			if ( points > 0 )
			{
				String scoreStr = String.format( "%d", points );
				EffectBubble fb = new EffectBubble( f.getPosition(), -1 );
				if ( bSpecFood ) fb.sizeFactor = 1.5F;
				fb.setText( scoreStr );
				fb.setColor( getPlayerInfo().getBubbleColor() );
				BaseGame.scene().addElement( fb );
			}

			stage=4;
			if ( bSpecFood )
			{ // removing of special foods
				// bSpecFood is set only for DOLAR, MEDIKIT and GLASS, and is reset for each eaten
				// food; the cast assumes those types are SpecFood.
				SpecFood sf =(SpecFood) f;
				if ( sf.getType() == Food.Type.DOLAR )
					eatDolar( sf );
				else
				{
					float rotation = CoreApplication.rand.nextFloat() * 333 + 277;
					float speed = rotation / 7;
					rotation *= ( CoreApplication.rand.nextInt( 2 ) == 0 ? 1 : -1 );

					sf.setRotation( 0, rotation, speed );
					sf.timeToLive = 20;
					f.elementLeave( 5 );
				}
				if ( NeonGame.game().foodElements.contains( f ) ) NeonGame.game().foodElements.remove( f );
			}

			if ( zvuk != MediaManager.Media.NONE )
				BaseGame.mediaManager().play( zvuk );

			stage=12;
			if ( bNaselJidlo || bNaselDrink || bSpecFood )
			{
				long[] t = { 0, 11 };
				BaseGame.game().vibrate( t, -1 );
			}
		}
		catch ( Exception ex )
		{
			String s = String.format( Locale.ENGLISH, "NeonPlayer.eat() name=%s err=%d msg=%s", getName(), stage,
					ex.getMessage() );
			CoreApplication.logMsg( s, true );
		}
	}

	/**
	 * A collected dollar is not removed at once. It spins, is recoloured, joins dolarElements and
	 * lives for 13.7 to 17.4 time units.
	 */
	private void eatDolar( SpecFood df )
	{
		float rotation = CoreApplication.rand.nextFloat() * 333 + 277;
		float speed = rotation / 7;
		rotation *= ( CoreApplication.rand.nextInt( 2 ) == 0 ? 1 : -1 );

		df.setRotation( 0, rotation, speed, 70 );
		df.setColor( 0xffc000c0 );
		df.blinkOnLeaving = false;

		NeonGame.game().dolarElements.add( df );
		df.timeToLive = 13.7f + CoreApplication.rand.nextFloat() * 3.7f;

	}

	@Override public void stopActions()
	{
	}

	@Override public void reincarnate()
	{
		BaseGame.mediaManager().play( MediaManager.Media.FX_DEATH );

		// The x position of 500 decides which edge the arrow points from; the arrow is shifted
		// half its width inward from the player's x.
		boolean isTopPlayer = getPosition().x < 500;
		SceneElement sipka = SpriteFactory.createPlayerArrow( isTopPlayer );
		sipka.getPosition().x = getPosition().x;
		if ( isTopPlayer )
			sipka.getPosition().x += sipka.getSize().x / 2f;
		else
			sipka.getPosition().x -= sipka.getSize().x / 2f;
		sipka.setColor( getPlayerInfo().getPlayerColorValue() );
		sipka.elementLeave( 10 );
		BaseGame.scene().addElement( sipka );
	}

	@Override public void gameStepOperate( double elapsedTime )
	{
	}

	@Override public void sendScore()
	{
		getPlayerInfo().setWobbly( wobbly );
		super.sendScore();
	}

	@Override public void die()
	{
		super.die();

		// A one-shot timer plays the death sound after 1333 ms, then cancels itself so its thread
		// ends.
		final Timer timer = new Timer();
		timer.schedule( new TimerTask() {
			@Override public void run()
			{
				BaseGame.mediaManager().play( MediaManager.Media.FX_DEATH ); // zvuk smrtky
				timer.cancel();
			}
		}, 1333 );

	}

	@Override public void setControllerDirection( float controllerDirection )
	{
		// A new direction almost exactly opposite the current one, within 1 after normalising,
		// toggles the vertical flip so the sprite keeps facing the right way on reversal.
		float reverseOffset = Calculate.normalizeAngle( getControllerDirection() - controllerDirection + 180 );
		if ( Math.abs( reverseOffset ) < 1 ) setFlipY( !getFlipY() );
		super.setControllerDirection( controllerDirection );
	}

	@Override public void gameStep( double elapsedTime )
	{
		int stage = 0;
		try
		{
			super.gameStep( elapsedTime );
			// While paused only the mouth animation advances; movement, eating and decay are
			// frozen.
			if ( BaseGame.state().isGamePaused() )
			{
				klapatPusou( elapsedTime );
				return;
			}
			int points = 0;
			if ( isMoving() && hasControl && playerAlive )
			{
				stage = 1;
				if ( !visible ) visible = true;
				setDirection( -( getControllerDirection() ) );
				// extraSpeed
				if ( extraSpeedInterval > 0 )
				{
					// The bonus budget shrinks with distance travelled. Once value/87 exceeds the
					// remaining budget over GAME_HEIGHT, the bonus is tied to the budget, so it
					// tapers linearly to zero instead of stopping suddenly.
					extraSpeedInterval -= getSpeed() * 100 * elapsedTime / GameHelper.GAME_HEIGHT;
					if ( extraSpeedValue / 87F > extraSpeedInterval / GameHelper.GAME_HEIGHT )
						extraSpeedValue = (int) ( extraSpeedInterval * 87 / GameHelper.GAME_HEIGHT );
					if ( extraSpeedInterval < 0 )
					{
						extraSpeedInterval = 0;
						extraSpeedValue = 0;
					}
				}

				stage = 2;
				int poliTarget=0;
				boolean civilniHlidka = false;

				// Score multiplier: plus 0.5 if any patrol anywhere is chasing a player, plus 0.5
				// for each officer chasing this player beyond the first. Example: three officers
				// on this player gives 1 + 0.5 + 1.0 = 2.5.
				for ( PoliceAction pa : NeonGame.game().policeActions )
				{
					for ( ComputerPolicajt hlidka : pa.policeElements )
					{
						if ( hlidka.targetObject == this ) poliTarget++;
						if ( hlidka.targetObject instanceof Player ) civilniHlidka = true;
					}
				}
				scoreFactor = 1f;
				if ( civilniHlidka ) scoreFactor += 0.5f;
				if ( poliTarget > 1 ) scoreFactor += ( poliTarget - 1 ) * 0.5f;

				// Per-step flags are cleared before eating so the sounds and vibration reflect
				// only this step's food.
				stage = 3;
				bNaselDrink = false;
				bNaselJidlo = false;
				bSpecFood = false;
				iMedikit = 0;

				stage=3;
				NeonGame.game().eatenFood.clear();

				// pohyb ve dvou pulkrocich, po kazdem se sbira jidlo
				getSpeed();
				move( elapsedTime / 2 );
				
				stage=4;
				CheckForFood();
				
				stage=5;
				move( elapsedTime / 2 );

				stage=6;
				CheckForFood();
				
				stage=7;
				for ( PacFood f : NeonGame.game().eatenFood )
				{
					eat( f );
					points += f.getScore( scoreFactor );
					BaseActivity.updateScoreView();
				}
				NeonGame.game().eatenFood.clear();

				// Medikits are applied only after all food is eaten. A detoxing player who still
				// has control is released from police on the first one.
				while ( iMedikit > 0 )
				{
					useMedikit();
					iMedikit--;
					if ( detox && hasControl )
					{
						recallAuto();
						setDetox( false );
					}
				}

				if ( points > 0 )
				{
					getPlayerInfo().addScore( points );
					stage=20;
					
					stage=25;
					if ( bNaselJidlo ) BaseGame.mediaManager().play( MediaManager.Media.FX_INFOTRON );
					
					stage=26;
					if ( bNaselDrink ) BaseGame.mediaManager().play( MediaManager.Media.FX_BEER );
				}

			}
			
			stage=10;
			if ( isMoving() && hasControl )
			{
				stage=11;
				// Sway target decays toward zero at 123 per second while smoothWobbly follows it
				// at 360 per second. When the target reaches zero, a new one is drawn as -1, 0 or
				// 1 times 0 to 7 times the wobble, so a sober player never sways.
				if ( wobblyAngle != 0 )
				{
					float chviliTahejSe = (float) elapsedTime * 123;
					if ( wobblyAngle > 0 )
					{
						wobblyAngle -= chviliTahejSe;
						if ( wobblyAngle < 0 ) wobblyAngle = 0;
					}
					else
					{
						wobblyAngle += chviliTahejSe;
						if ( wobblyAngle > 0 ) wobblyAngle = 0;
					}

				}
				if ( wobblyAngle != smoothWobbly )
				{
					float deltaAngle = (float) elapsedTime * 360;
					if ( wobblyAngle > smoothWobbly )
						smoothWobbly = Math.min( wobblyAngle, smoothWobbly + deltaAngle );
					else
						smoothWobbly = Math.max( wobblyAngle, smoothWobbly - deltaAngle );
				}
				if ( wobblyAngle == 0 )
					wobblyAngle = ( CoreApplication.rand.nextInt( 3 ) - 1 ) * CoreApplication.rand.nextInt( 8 ) * wobbly;
			}

			stage=11;
			klapatPusou( elapsedTime );


			// Without control the sway moves 5 per step toward a random target in -66..66. When
			// moving, collideWall keeps the player inside the walls.
			if ( !hasControl )
			{
				stage=12;
				if ( wobblyAngle > smoothWobbly )
					smoothWobbly = Math.min( wobblyAngle, smoothWobbly + 5 );
				else if ( wobblyAngle < smoothWobbly )
					smoothWobbly = Math.max( wobblyAngle, smoothWobbly - 5 );

				if ( wobblyAngle == smoothWobbly )
					wobblyAngle = CoreApplication.rand.nextInt( 133 ) - 66;

				if ( isMoving() ) collideWall();

			}

			// detox
			if ( detox )
			{
				stage=13;
				// Detox shrinks size by 0.01 per step when standing and 0.07 when moving, and
				// restores speed five times faster. Police are recalled once size is at or below
				// the midpoint of the size range and wobble is at most 3.
				float detoxSize = 0.01f;
				if ( isMoving() ) detoxSize = 0.07f;

				if ( playerSize > STANDARDSIZE + detoxSize )
					playerSize -= detoxSize;
				else
					playerSize = STANDARDSIZE;

				fatty = ( playerSize > 45 ) ? playerSize - 45 : 0;

				if ( playerSpeed < STANDARDSPEED ) playerSpeed += detoxSize * 5;
				if ( playerSpeed > STANDARDSPEED ) playerSpeed = STANDARDSPEED;

				stage=14;
				if ( playerSize <= (STANDARDSIZE+MAXSIZE)/2
						&& wobbly <= MAXWOBBLY/2)
					recallAuto();

			}

			stage=20;
			// Detox starts when drunkenness is over half the maximum and weight and drink together
			// exceed 1.3. Example: wobble 4 gives 0.67, so weight must be above 0.63 of its range.
			float foodPercentage = ( playerSize - STANDARDSIZE ) / ( MAXSIZE - STANDARDSIZE );
			float alcPercentage=wobbly /MAXWOBBLY;
			float totalPercentage = foodPercentage+alcPercentage;
			if ( alcPercentage > 0.5f && totalPercentage>1.3f )
				if ( !detox )
				{
				stage=21;
				setDetox( true );
				}

			// wobbly
			stage=23;
			// Wobble decays per call rather than per second: 0.001 standing, 0.003 moving.
			float wobSpeed = 0.001f;
			if ( isMoving() ) wobSpeed = 0.003f;

			if ( wobbly > wobSpeed )
				wobbly -= wobSpeed;
			else
				wobbly = 0;

			// set size,speed
			setSpeed( playerSpeed );
			getSize().x = (int) playerSize;
			getSize().y = (int) playerSize;
			// Fatness squashes the axis across the direction of travel, making the sprite look
			// wider than it is long.
			if ( fatty > 0 )
			{
				if ( isHorizontal() )
					getSize().y = (int) ( playerSize - fatty );
				else
					getSize().x = (int) ( playerSize - fatty );
			}

			if ( points > 0 ) sendScore();

		}
		catch ( Exception ex )
		{
			String s = String.format( Locale.ENGLISH, "NeonPlayer.gameStep() name=%s err=%d msg=%s", getName(), stage,
					ex.getMessage() );
			CoreApplication.logMsg( s, true );
		}
		finally
		{
			// Runs even after a caught exception, so PlayerInfo always receives the latest size
			// and wobble.
			getPlayerInfo().setPlayerSize( playerSize);
			getPlayerInfo().setWobbly( wobbly );
		}
	}
}
