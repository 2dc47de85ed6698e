/*
 * Hosts the SDL-based game and turns controller keys and joystick motion into calls to the native
 * input method. While one of its own menus is open, the dialog flag sends keys to the dialog and
 * drops joystick motion, and resetInput releases any held hat and trigger state. Turn and move
 * sensitivity and the run flag live in the "duke" preferences and are loaded before the native
 * side starts. Each menu's dismissal calls resumeGame, which clears the flag and sends the
 * matching resume command.
 */
package info.syvolix.freedoom;

import android.hardware.input.InputManager;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import org.libsdl.app.SDLActivity;

public final class DukeActivity
    extends SDLActivity implements InputManager.InputDeviceListener {

  /**
   * Behavior below depends on whether this returns 5: that value routes A/X/Y and the triggers to
   * game commands and enables stick movement.
   */
  public static native int mode();
  public static native boolean running();
  public static native void input(int type, int code, int state,float right,
      float forward, float turn, float lookUp);

  private int language;
  private boolean dialog;
  private boolean run;
  private int turn, move;
  private int activePad=-1, hatX, hatY;
  private boolean trigger, leftTrigger;
  /**
   * Looks up localized text in the language chosen at launch.
   */
  private String t(String key){return Texts.get(language,key);}

  /**
   * Sends a command with zeroed analog values; type 0 carries a key code via key().
   */
  private void command(int type,int code,int state){
    input(type,code,state,0,0,0,0);
  }

  private void key(int code,int state){
    command(0,code,state);
  }
  @Override protected String[]getLibraries(){
    return new String[]{"SDL2","duke"};
  }
  @Override protected String[]getArguments(){
    return new String[]{new File(getFilesDir(),"games/duke")
            .toString(),"-usecwd","-nosetup","-gDUKE3D.GRP"};
  }
  @Override protected void onCreate(Bundle b){
    // Preferences are read before super.onCreate, and the run flag is sent only after it, once the
    // native libraries are loaded.
    language=getIntent()
            .getIntExtra("language",Texts.system());
    turn=getSharedPreferences("duke",MODE_PRIVATE)
            .getInt("turn",100);
    move=getSharedPreferences("duke",MODE_PRIVATE)
            .getInt("move",100);
    run=getSharedPreferences("duke",MODE_PRIVATE)
            .getBoolean("run",false);
    super.onCreate(b);
    getWindow().addFlags
            (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    InputManager im=(InputManager)getSystemService(INPUT_SERVICE);
    im.registerInputDeviceListener(this,null);
    command(7,0,run?1:0);
  }

  // Clears direction and trigger states after focus or device changes.
  private void resetInput(){
    command(4,0,0);
    trigger=false;
    leftTrigger=false;
    hatX=0;
    hatY=0;
  }

  @Override public void onInputDeviceAdded(int id){
  }
  @Override public void onInputDeviceChanged(int id){
  }
  @Override public void onInputDeviceRemoved(int id){
    resetInput();
  }

  /**
   * Reads the preferred axis when the device reports a range for it on this event's source,
   * otherwise the fallback axis, both through the dead zone in axis().
   */
  private float lookAxis(MotionEvent e,int preferred,int fallback){
    InputDevice device=e.getDevice();
    return axis(e,device==null||device.getMotionRange(preferred,e
            .getSource())==null?fallback:preferred);
  }
  @Override public boolean dispatchKeyEvent(KeyEvent e){
    if(dialog) return super.dispatchKeyEvent(e);
    // Any action other than ACTION_UP counts as pressed.
    int state=e.getAction()==KeyEvent.ACTION_UP?0:1;
    int mapped=ControllerConfig.key(this,e);
    // Repeats are swallowed after mapping, so a held button sends one press and one release.
    if(e.getRepeatCount()>0) return true;
    if(mapped==KeyEvent.KEYCODE_BUTTON_START||
      mapped==KeyEvent.KEYCODE_MENU||
      mapped==KeyEvent.KEYCODE_BUTTON_MODE){
      // Opens the menu on release, so the matching release is not delivered into the new dialog.
      if(state==0) actions();
      return true;
    }
    boolean menu=mode()==5;
    if(mapped==KeyEvent.KEYCODE_BACK||
            mapped==KeyEvent.KEYCODE_BUTTON_B){
      if(menu){
        if(state==0) actions();
      } else key(41,state);
      return true;
    }
    if(mapped==KeyEvent.KEYCODE_BUTTON_THUMBL){
      if(state==0){
        // Toggles from the native side's current state rather than the cached field, then stores
        // and resends it.
        run=!running();
        getSharedPreferences("duke",MODE_PRIVATE)
                .edit().putBoolean("run",run).apply();
        command(7,0,run?1:0);
        Toast.makeText(this,t(run?"run_on":"run_off"),
                Toast.LENGTH_SHORT).show();
      }
      return true;
    }
    // D-pad directions map to 82, 81, 80 and 79 and Center/Enter to 40; these are the same codes
    // the hat switch sends, so both inputs behave alike. 0 means no match.
    int key=mapped==KeyEvent.KEYCODE_DPAD_UP?82:mapped==
            KeyEvent.KEYCODE_DPAD_DOWN?81:mapped==KeyEvent
            .KEYCODE_DPAD_LEFT?80:mapped==KeyEvent
            .KEYCODE_DPAD_RIGHT?79:mapped==KeyEvent
            .KEYCODE_DPAD_CENTER||mapped==KeyEvent
            .KEYCODE_ENTER?40:0;
    if(key!=0){
      key(key,state);
      return true;
    }
    // Outside mode 5, A, X and Y all send key 40; in mode 5 they fall through to game commands
    // below.
    if(!menu&&(mapped==KeyEvent.KEYCODE_BUTTON_A||
            mapped==KeyEvent.KEYCODE_BUTTON_X||
            mapped==KeyEvent.KEYCODE_BUTTON_Y)){
      key(40,state);
      return true;
    }
    // R2 and L2 send commands 5 and 62, the same ones the analog triggers send from motion events.
    int command=mapped==KeyEvent.KEYCODE_BUTTON_A||
            mapped==KeyEvent.KEYCODE_BUTTON_R2?5:-1;
    if(mapped==KeyEvent.KEYCODE_BUTTON_X) command=6;
    if(mapped==KeyEvent.KEYCODE_BUTTON_Y) command=9;
    if(mapped==KeyEvent.KEYCODE_BUTTON_L1){command=51;}
    if(mapped==KeyEvent.KEYCODE_BUTTON_R1){command=50;}
    if(mapped==KeyEvent.KEYCODE_BUTTON_L2||mapped==
            KeyEvent.KEYCODE_BUTTON_THUMBR){command=62;}
    if(mapped==KeyEvent.KEYCODE_BUTTON_SELECT)
      command=38;
    if(mapped==KeyEvent.KEYCODE_BUTTON_START)
      command=29;
    if(command>=0){
      command(1,command,state);
      return true;
    }
    return super.dispatchKeyEvent(e);
  }
  private float axis(MotionEvent e,int which){
    // Applies a 0.18 dead zone and rescales the rest to the full range, e.g. 0.59 becomes
    // (0.59-0.18)/0.82 = 0.5 and 1.0 stays 1.0, with the sign kept.
    float value=e.getAxisValue(which);
    return Math.abs(value)<0.18f?0:Math
            .copySign((Math.abs(value)-0.18f)/0.82f,value);
  }
  @Override public boolean dispatchGenericMotionEvent(MotionEvent e){
    if((e.getSource()&InputDevice.SOURCE_JOYSTICK)!=InputDevice
            .SOURCE_JOYSTICK) return super.dispatchGenericMotionEvent(e);
    if(dialog) return true;
    float[] sticks=ControllerConfig.axes(this,e);
    boolean active=false;
    for(float stick:sticks) if(stick!=0) active=true;
    // Hat values past 0.5 and trigger values past 0.4 count as activity alongside non-zero stick
    // values from ControllerConfig.axes.
    active|=Math.abs(e.getAxisValue(MotionEvent.AXIS_HAT_X))>.5f||
            Math.abs(e.getAxisValue(MotionEvent.AXIS_HAT_Y))>.5f||e.getAxisValue(MotionEvent.AXIS_RTRIGGER)>.4f||
            e.getAxisValue(MotionEvent.AXIS_LTRIGGER)>.4f;
    // Only one pad drives the game: another device is ignored until it shows activity, then held
    // state is released and it takes over.
    if(activePad!=e.getDeviceId()){
      if(!active) return true;
      resetInput();
      activePad=e.getDeviceId();
    }
    int x=Math.round(e.getAxisValue(MotionEvent.AXIS_HAT_X)),y=Math
            .round(e.getAxisValue(MotionEvent.AXIS_HAT_Y));
    // Releases the old direction before pressing the new one, e.g. going from -1 to 1 sends
    // release 80 then press 79.
    if(x!=hatX){
      if(hatX!=0) key(hatX<0?80:79,0);
      if(x!=0) key(x<0?80:79,1);
      hatX=x;
    }
    if(y!=hatY){
      if(hatY!=0) key(hatY<0?82:81,0);
      if(y!=0) key(y<0?82:81,1);
      hatY=y;
    }
    if(mode()==5){
      // Scales sticks by the sensitivity percentages, e.g. move 150 turns a full forward
      // deflection into 1.5; the first stick axis is negated for the right value.
      input(2,0,0,-sticks[1]*move/100,sticks[0]*move/100,
              sticks[2]*turn/100,sticks[3]*turn/100);
      // Triggers are edge-detected against the stored state, so a command is sent only when
      // crossing the 0.4 threshold, not on every motion event.
      boolean nextTrigger=Math.max(e.getAxisValue(MotionEvent.AXIS_RTRIGGER),e
              .getAxisValue(MotionEvent.AXIS_GAS))>.4f;
      if(nextTrigger!=trigger) command(1,5,
              (trigger=nextTrigger)?1:0);
      nextTrigger=Math.max(e.getAxisValue(MotionEvent.AXIS_LTRIGGER),e
              .getAxisValue(MotionEvent.AXIS_BRAKE))>.4f;
      if(nextTrigger!=leftTrigger) command(1,62,
              (leftTrigger=nextTrigger)?1:0);
    }
    return true;
  }
  @Override public void onBackPressed(){
    // Back is ignored while a menu is already open to avoid stacking another.
    if(!dialog) actions();
  }

  private void resumeGame(){
    dialog=false;
    command(3,0,0);
  }

  private void actions(){
    // Sets the flag and clears held input before pausing, so no key or trigger stays pressed under
    // the menu.
    dialog=true;
    resetInput();
    command(3,0,1);
    // Array so the click lambda can record that an item was chosen; the dismiss listener then
    // leaves resuming to that item's handler or follow-up dialog.
    boolean[] selected={false};
    String[] labels={t("resume"),t("duke_menu"),t("save"),
      t("load"),t("gamepad_settings"),t("controls"),
      t("exit"),t("controllers")};
    ControllerConfig.builder(this,language)
        .setTitle("PLAYHUB · Duke Nukem 3D")
        .setItems(labels,(d,i)->{
          selected[0]=true;
          if(i==0) resumeGame();
          else if(i==1){
            resumeGame();
            // Resumes first and then sends a press and release of 41, the same code Back sends
            // outside mode 5.
            key(41,1);
            key(41,0);
          }
          else if(i==2||i==3) slots(i==3);
          else if(i==4) sensitivity();
          else if(i==5){
            TextView body=new TextView(this);
            body.setText(t("duke_help"));
            body.setTextSize(18);
            body.setPadding(30,20,30,20);
            ScrollView scroll=new ScrollView(this);
            scroll.addView(body);
            ControllerConfig.builder(this,language)
                .setTitle(t("controls")).setView(scroll)
                .setPositiveButton(t("close"),null)
                .setOnDismissListener(x->resumeGame()).show();
          }
          else if(i==6) finish();
          else ControllerConfig.show(this,language,this::resumeGame);
        })
        .setNegativeButton(t("back"),null)
        .setOnDismissListener(d->{
          if(!selected[0]) resumeGame();
        }).show();
  }

  private void slots(boolean load){
    // Six slots labelled from whether tz-slot0.esv through tz-slot5.esv exist in the game
    // directory.
    String[] labels=new String[6];
    for(int i=0; i<6; i++)
      labels[i]=t("slot")+" "+(i+1)+(new File(getFilesDir(),
        "games/duke/tz-slot"+i+".esv").isFile()?" ✓":" · "+t("empty"));
    ControllerConfig.builder(this,language)
        .setTitle(t(load?"load":"save"))
        .setItems(labels,(d,i)->{
          // Loading an empty slot only shows a toast; the dismiss listener still resumes the game.
          if(load&&!new File(getFilesDir(),
              "games/duke/tz-slot"+i+".esv").isFile()){
            Toast.makeText(this,t("empty"),Toast.LENGTH_SHORT).show();
            return;
          }
          command(load?6:5,i,0);
        })
        .setNegativeButton(t("back"),null)
        .setOnDismissListener(d->resumeGame()).show();
  }

  private void sensitivity(){
    LinearLayout box=new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(30,20,30,20);
    TextView turnText=new TextView(this);
    TextView moveText=new TextView(this);
    SeekBar turnSeek=new SeekBar(this);
    SeekBar moveSeek=new SeekBar(this);
    // Progress 0 to 19 maps to (p+1)*10, i.e. 10% to 200%; the default 100 starts at progress 9.
    turnSeek.setMax(19);
    moveSeek.setMax(19);
    turnSeek.setProgress(turn/10-1);
    moveSeek.setProgress(move/10-1);
    turnText.setText(t("turn_sensitivity")+": "+turn+"%");
    moveText.setText(t("move_sensitivity")+": "+move+"%");
    box.addView(turnText);
    box.addView(turnSeek);
    box.addView(moveText);
    box.addView(moveSeek);
    SeekBar.OnSeekBarChangeListener listener=
            new SeekBar.OnSeekBarChangeListener(){
      // One listener serves both bars and refreshes both labels from their current progress.
      public void onProgressChanged(SeekBar s,int p,boolean u){
        turnText.setText(t("turn_sensitivity")+": "+
                (turnSeek.getProgress()+1)*10+"%");
        moveText.setText(t("move_sensitivity")+": "+
                (moveSeek.getProgress()+1)*10+"%");
      }
      public void onStartTrackingTouch(SeekBar s){
      }
      public void onStopTrackingTouch(SeekBar s){
      }
    };
    turnSeek.setOnSeekBarChangeListener(listener);
    moveSeek.setOnSeekBarChangeListener(listener);
    ControllerConfig.builder(this,language)
        .setTitle(t("gamepad_settings")).setView(box)
        .setPositiveButton(t("apply"),(d,i)->{
          // Values are applied and saved only on Apply; Back keeps the previous ones.
          turn=(turnSeek.getProgress()+1)*10;
          move=(moveSeek.getProgress()+1)*10;
          getSharedPreferences("duke",MODE_PRIVATE).edit()
                  .putInt("turn",turn).putInt("move",move).apply();
        })
        .setNegativeButton(t("back"),null)
        .setOnDismissListener(d->resumeGame()).show();
  }

  @Override protected void onPause(){
    // Releases held input when the activity loses the foreground.
    resetInput();
    super.onPause();
  }
  @Override protected void onDestroy(){
    InputManager im=(InputManager)getSystemService(INPUT_SERVICE);
    im.unregisterInputDeviceListener(this);
    super.onDestroy();
    // Ends the whole process after unregistering the listener and running SDL's own teardown.
    android.os.Process.killProcess(android.os.Process.myPid());
  }
}
