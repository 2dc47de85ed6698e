/*
 * Serves the app's interface text in Ukrainian, Russian and English by string key and language
 * index. A static initializer fills one private map, once, from each key to an array ordered
 * Ukrainian, Russian, English. get clamps the index into that range and falls back to the key
 * itself when the key is unknown. system maps the device's default locale onto the same index, and
 * that index is then passed to get. No call order is required, because the map is complete as soon
 * as the class has been initialized.
 */
package info.syvolix.freedoom;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Final, with only static members: strings are read straight from the class and no instance is
 * involved. Code that needs a language must carry the index itself, since this class stores no
 * current language.
 */
public final class Texts {
    /**
     * Holds key to {Ukrainian, Russian, English} arrays. Only the static initializer writes it,
     * and this class only reads it afterwards, through get. Class initialization ordering
     * therefore makes every entry visible to any thread that calls get, even though HashMap itself
     * is not synchronized. A HashMap keeps no insertion order, so the order of the put calls below
     * means nothing at lookup time. A key that is put twice silently keeps only the later array.
     */
    private static final Map<String, String[]> DATA = new HashMap<>();
    static {
        // Each array below is indexed by the value get receives after clamping, so position 0 must
        // stay Ukrainian, 1 Russian and 2 English. An array shorter than three would make get
        // throw ArrayIndexOutOfBoundsException for the English index rather than fall back to the
        // key.
        DATA.put("heroes_intro", new String[]{"Heroes II: стратегія з курсором геймпада. Безкоштовна демоверсія або ZIP власної гри.", "Heroes II: стратегия с курсором геймпада. Бесплатная демоверсия или ZIP своей игры.", "Heroes II strategy with a gamepad cursor. Free demo or ZIP of your own game."});
        DATA.put("heroes_play", new String[]{"Грати в Heroes II", "Играть в Heroes II", "Play Heroes II"});
        DATA.put("heroes_download", new String[]{"Завантажити демоверсію Heroes II · 22 МБ", "Скачать демоверсию Heroes II · 22 МБ", "Download Heroes II demo · 22 MB"});
        // The leading plus is the fullwidth character U+FF0B rather than ASCII '+', as in
        // 'duke_import' and 'add'. Keep that character when editing so these import labels stay
        // visually alike.
        DATA.put("heroes_import", new String[]{"＋ Імпорт Heroes II ZIP", "＋ Импорт Heroes II ZIP", "＋ Import Heroes II ZIP"});
        // The three variants name the same archive paths verbatim in Latin capitals. Only the
        // surrounding words are translated, so the path text must stay identical across languages.
        DATA.put("heroes_invalid", new String[]{"Потрібен ZIP із DATA/HEROES2.AGG і MAPS. Старі дані збережено.", "Нужен ZIP с DATA/HEROES2.AGG и MAPS. Старые данные сохранены.", "Use a ZIP containing DATA/HEROES2.AGG and MAPS. Existing data was preserved."});
        DATA.put("heroes_cursor", new String[]{"Швидкість курсора", "Скорость курсора", "Cursor speed"});
        // Unlike 'duke_help', this text has no line breaks. Its layout therefore depends entirely
        // on how the displaying code wraps one long paragraph.
        DATA.put("heroes_help", new String[]{"Лівий стік — курсор; правий — прокрутка мапи. A — вибрати; B (утримувати) — довідка об’єкта. X — кінець ходу; Y — закляття. Хрестовина: ← наступний герой, → місто, ↓ дія. RB — прискорити курсор. Select — файл/збереження. Start — меню PIXELHALL; Back пульта — назад у грі. Зберігайте й завантажуйте через меню гри (значок дискети). Герої не стрибають. Гра: New World Computing / 3DO. Рушій та переклади: fheroes2.", "Левый стик — курсор; правый — прокрутка карты. A — выбрать; B (удерживать) — справка объекта. X — конец хода; Y — заклинания. Крестовина: ← следующий герой, → город, ↓ действие. RB — ускорить курсор. Select — файл/сохранения. Start — меню PIXELHALL; Back пульта — назад в игре. Сохранение и загрузка через меню игры (значок дискеты). Герои не прыгают. Игра: New World Computing / 3DO. Движок и переводы: fheroes2.", "Left stick: cursor; right stick: scroll map. A: select; hold B: object information. X: end turn; Y: spells. D-pad left: next hero, right: town, down: action. Hold RB: faster cursor. Select: file/save menu. Start: PIXELHALL menu; remote Back: in-game back. Save/load through the game file menu (disk icon). Game: New World Computing / 3DO. Engine and translations: fheroes2."});
        DATA.put("controllers", new String[]{"Контролери · Профілі та кнопки", "Контроллеры · Профили и кнопки", "Controllers · Profiles and buttons"});
        DATA.put("duke_download", new String[]{"↓ Завантажити безкоштовну демоверсію · 6 МБ", "↓ Скачать бесплатную демоверсию · 6 МБ", "↓ Download free demo · 6 MB"});
        // Ends with the single ellipsis character U+2026, not three dots. The same holds for the
        // other in-progress texts: 'preparing', 'importing', 'uploading' and 'saving'.
        DATA.put("duke_downloading", new String[]{"Завантаження демоверсії з Dukeworld…", "Загрузка демоверсии с Dukeworld…", "Downloading demo from Dukeworld…"});
        // The text offers two ways forward: retry the download, or import the data file by hand.
        // The second matches the action labelled by 'duke_import'.
        DATA.put("duke_download_error", new String[]{"Не вдалося завантажити демоверсію. Перевірте мережу та спробуйте знову; можна імпортувати GRP вручну.", "Не удалось загрузить демоверсию. Проверьте сеть и повторите; можно импортировать GRP вручную.", "Could not download the demo. Check your connection and retry, or import a GRP manually."});
        DATA.put("games_intro", new String[]{"Оберіть гру. Окремі кампанії, збереження та керування.", "Выберите игру. Отдельные кампании, сохранения и управление.", "Choose a game. Separate campaigns, saves and controls."});
        DATA.put("games_back", new String[]{"← Усі ігри", "← Все игры", "← All games"});
        // The English variant carries different content from the other two, so editing any one
        // language here does not translate itself into the others.
        DATA.put("duke_intro", new String[]{"3D Realms / EDuke32 · Завантажте демо або імпортуйте власний DUKE3D.GRP.", "3D Realms / EDuke32 · Скачайте демо или импортируйте свой DUKE3D.GRP.", "EDuke32 · Import DUKE3D.GRP from your copy of the game."});
        DATA.put("duke_play", new String[]{"Грати в Duke Nukem 3D", "Играть в Duke Nukem 3D", "Play Duke Nukem 3D"});
        DATA.put("duke_import", new String[]{"＋ Імпорт DUKE3D.GRP", "＋ Импорт DUKE3D.GRP", "＋ Import DUKE3D.GRP"});
        DATA.put("duke_menu", new String[]{"Меню Duke · Нова гра", "Меню Duke · Новая игра", "Duke menu · New game"});
        // Shown text only. It explains that no file picker is available and asks for one to be
        // installed. Nothing in this class detects that condition.
        DATA.put("duke_picker_missing", new String[]{"Потрібен файловий менеджер із системним вибором файлів.", "Нужен файловый менеджер с системным выбором файлов.", "Install a file manager that supports the system file picker."});
        DATA.put("duke_invalid", new String[]{"Потрібен незмінений DUKE3D.GRP: shareware 1.3D, retail 1.3D, Plutonium, Atomic або базовий GRP World Tour. До 64 МБ. Старий файл збережено.", "Нужен неизменённый DUKE3D.GRP: shareware 1.3D, retail 1.3D, Plutonium, Atomic или базовый GRP World Tour. До 64 МБ. Старый файл сохранён.", "Use an unmodified DUKE3D.GRP: shareware 1.3D, retail 1.3D, Plutonium, Atomic or World Tour base GRP. Up to 64 MB. Previous data is preserved."});
        // '\n' escapes split each variant into six lines at matching points: movement, firing,
        // weapons, menu, menu navigation and credits. Adding or removing a line in one language
        // should keep the others parallel.
        DATA.put("duke_help", new String[]{"Лівий стік — рух; правий — огляд.\nRT / A — вогонь; X — двері / дія; Y — стрибок.\nLB / RB — зброя. LT / R3 — присідання (перемикач). L3 — ходьба / біг. Select — мапа.\nStart / B — меню PIXELHALL: збереження, завантаження, чутливість, вихід.\nУ меню Duke: хрестовина — вибір, A — підтвердження, B — назад.\nГра: 3D Realms. Рушій: EDuke32 / Build. Меню оригінальної гри — англійською.", "Левый стик — движение; правый — обзор.\nRT / A — огонь; X — двери / действие; Y — прыжок.\nLB / RB — оружие. LT / R3 — приседание (переключатель). L3 — ходьба / бег. Select — карта.\nStart / B — меню PIXELHALL: сохранение, загрузка, чувствительность, выход.\nВ меню Duke: крестовина — выбор, A — подтверждение, B — назад.\nИгра: 3D Realms. Движок: EDuke32 / Build. Меню оригинальной игры — английское.", "Left stick: move. Right stick: look.\nRT / A: fire. X: use. Y: jump.\nLB / RB: weapons. LT / R3: toggle crouch. L3: toggle walk/run. Select: map.\nStart / B: PIXELHALL menu with save/load, sensitivity and exit.\nDuke menus: D-pad to select, A to confirm, B to go back.\nGame: 3D Realms. Engine: EDuke32 / Build. Original game menus remain English."});
        // Forms a pair with 'run_off', one text per state of the walk/run toggle. Each names the
        // button that switches to the other state, so the pair must stay consistent if the button
        // changes.
        DATA.put("run_on", new String[]{"Біг увімкнено · L3: ходьба", "Бег включён · L3: ходьба", "Running enabled · L3: walk"});
        DATA.put("run_off", new String[]{"Ходьба · L3: біг", "Ходьба · L3: бег", "Walking · L3: run"});
        // Heading text for the sensitivity screen. 'turn_sensitivity' and 'move_sensitivity' are
        // the labels of its two settings, and 'sensitivity_hint' explains the arrow keys.
        DATA.put("gamepad_settings", new String[]{"Геймпад · Чутливість", "Геймпад · Чувствительность", "Gamepad · Sensitivity"});
        DATA.put("turn_sensitivity", new String[]{"Поворот · правий стік", "Поворот · правый стик", "Turning · Right stick"});
        DATA.put("move_sensitivity", new String[]{"Рух · лівий стік", "Движение · левый стик", "Movement · Left stick"});
        // States 100% as the default and that the value is kept per campaign. These claims are
        // only wording, and this class does not enforce them.
        DATA.put("sensitivity_hint", new String[]{"← →: змінити · ↑ ↓: обрати. 100% — стандарт. Зберігається для цієї кампанії.", "← →: изменить · ↑ ↓: выбрать. 100% — стандарт. Сохраняется для этой кампании.", "← →: adjust · ↑ ↓: select. 100% is default. Saved for this campaign."});
        DATA.put("apply", new String[]{"Застосувати", "Применить", "Apply"});
        DATA.put("reset", new String[]{"Скинути", "Сбросить", "Reset"});
        // Introductory line shown alongside the numbered campaign labels 'phase1' and 'phase2'.
        DATA.put("intro", new String[]{"Дві кампанії всередині. Оберіть гру та починайте.", "Две кампании внутри. Выберите игру и начинайте.", "Two campaigns included. Choose a game and play."});
        // The number and the three spaces after it are part of the string itself. Alignment with
        // 'phase2' and with the fullwidth plus in 'add' comes only from this spacing.
        DATA.put("phase1", new String[]{"01   Freedoom: Phase 1 · 4 епізоди", "01   Freedoom: Phase 1 · 4 эпизода", "01   Freedoom: Phase 1 · 4 episodes"});
        DATA.put("phase2", new String[]{"02   Freedoom: Phase 2 · 32 рівні", "02   Freedoom: Phase 2 · 32 уровня", "02   Freedoom: Phase 2 · 32 levels"});
        // Pairs with 'original_source': one credits the bundled assets, the other the user's
        // imported copy.
        DATA.put("asset_source", new String[]{"Ресурси: Freedoom project · BSD", "Ресурсы: Freedoom project · BSD", "Assets: Freedoom project · BSD"});
        DATA.put("original_source", new String[]{"Ресурси: ваша копія id Software", "Ресурсы: ваша копия id Software", "Assets: your copy of the id Software game"});
        DATA.put("add", new String[]{"＋   Додати DOOM / DOOM II", "＋   Добавить DOOM / DOOM II", "＋   Import DOOM / DOOM II"});
        DATA.put("controls", new String[]{"Кнопки · Як грати", "Кнопки · Как играть", "Buttons · How to play"});
        DATA.put("sources", new String[]{"Де завантажити оригінальні ігри", "Где скачать оригинальные игры", "Where to get the original games"});
        DATA.put("about", new String[]{"Про застосунок · Автори та ліцензії", "О приложении · Авторы и лицензии", "About · Credits and licenses"});
        // Holds the same trilingual label at every index. The language chooser therefore reads the
        // same whichever language is active, including when the active one is wrong for the user.
        DATA.put("language", new String[]{"Мова / Язык / Language", "Мова / Язык / Language", "Мова / Язык / Language"});
        DATA.put("preparing", new String[]{"Підготовка ігрових ресурсів…", "Подготовка игровых ресурсов…", "Preparing game data…"});
        // The Ukrainian and Russian variants are identical, because the words used exist unchanged
        // in both languages.
        DATA.put("ready", new String[]{"Готово · Офлайн · Геймпад USB / Bluetooth", "Готово · Офлайн · Геймпад USB / Bluetooth", "Ready · Offline · USB / Bluetooth gamepad"});
        DATA.put("wait", new String[]{"Зачекайте завершення підготовки", "Дождитесь завершения подготовки", "Please wait for preparation to finish"});
        // Generic failure text with no detail about the cause. 'error_title' and 'ok' supply the
        // heading and the dismiss label that go with it.
        DATA.put("error", new String[]{"Не вдалося виконати дію. Спробуйте знову.", "Не удалось выполнить действие. Повторите попытку.", "Could not complete this action. Please try again."});
        DATA.put("error_title", new String[]{"Помилка", "Ошибка", "Error"});
        DATA.put("ok", new String[]{"Гаразд", "ОК", "OK"});
        DATA.put("back", new String[]{"Назад", "Назад", "Back"});
        DATA.put("close", new String[]{"Закрити", "Закрыть", "Close"});
        // Heading of the import choice. 'lan' and 'picker' are its two options, network transfer
        // and file selection.
        DATA.put("import_title", new String[]{"Додати оригінальну гру", "Добавить оригинальную игру", "Import an original game"});
        DATA.put("lan", new String[]{"Передати з телефона / ПК через Wi-Fi або LAN", "Передать с телефона / ПК через Wi-Fi или LAN", "Transfer from a phone / PC over Wi-Fi or LAN"});
        DATA.put("picker", new String[]{"Вибрати WAD на USB / у файловому менеджері", "Выбрать WAD на USB / в файловом менеджере", "Choose a WAD from USB / a file manager"});
        DATA.put("importing", new String[]{"Перевірка та імпорт WAD…", "Проверка и импорт WAD…", "Validating and importing WAD…"});
        DATA.put("imported", new String[]{"Імпортовано", "Импортировано", "Imported"});
        // Names the accepted kind of file and a size limit in text only. Any check against those
        // limits lives outside this class.
        DATA.put("invalid", new String[]{"Файл не прийнято. Потрібен цілий IWAD DOOM / DOOM II до 64 МБ. Попередню гру збережено.", "Файл не принят. Нужен целый IWAD DOOM / DOOM II до 64 МБ. Прежняя игра сохранена.", "File rejected. Use a complete DOOM / DOOM II IWAD up to 64 MB. The previous game is unchanged."});
        // The 'transfer_*' and 'upload*' keys form the network-transfer flow: the dialog on the
        // TV, then the page in the other device's browser, with its statuses 'uploading',
        // 'uploaded' and 'offline'.
        DATA.put("transfer_title", new String[]{"Передати DOOM.WAD / DOOM2.WAD", "Передать DOOM.WAD / DOOM2.WAD", "Transfer DOOM.WAD / DOOM2.WAD"});
        // Ends with two line breaks, so anything concatenated after it starts as a separate
        // paragraph below the instructions.
        DATA.put("transfer_body", new String[]{"Відкрийте адресу в браузері телефона або ПК у тій самій домашній мережі:\n\n", "Откройте адрес в браузере телефона или ПК в той же домашней сети:\n\n", "Open this address in a browser on your phone or PC on the same home network:\n\n"});
        DATA.put("transfer_note", new String[]{"Оберіть WAD із власної копії гри. Передавання доступне, поки відкрите це вікно.", "Выберите WAD из вашей копии игры. Передача доступна, пока это окно открыто.", "Choose a WAD from your own copy of the game. Transfer is available while this dialog is open."});
        // Alternative text for the case where no home network is available, replacing the address
        // instructions.
        DATA.put("no_network", new String[]{"Підключіть ТВ і телефон / ПК до однієї домашньої мережі.", "Подключите ТВ и телефон / ПК к одной домашней сети.", "Connect the TV and phone / PC to the same home network."});
        DATA.put("select_wad", new String[]{"Оберіть DOOM.WAD або DOOM2.WAD із власної копії гри. До 64 МБ.", "Выберите DOOM.WAD или DOOM2.WAD из вашей копии игры. До 64 МБ.", "Choose DOOM.WAD or DOOM2.WAD from your own game. Up to 64 MB."});
        DATA.put("upload", new String[]{"Передати на ТВ", "Передать на ТВ", "Send to TV"});
        DATA.put("uploading", new String[]{"Передавання…", "Передача…", "Transferring…"});
        DATA.put("uploaded", new String[]{"Готово. Закрийте вікно імпорту на ТВ та оберіть гру.", "Готово. Закройте окно импорта на ТВ и выберите игру.", "Done. Close the import dialog on the TV and choose the game."});
        DATA.put("offline", new String[]{"Немає зв’язку з ТВ. Відкрийте імпорт знову.", "Нет связи с ТВ. Откройте импорт снова.", "TV connection lost. Reopen the import dialog."});
        // Three long literals, Ukrainian, Russian and English, each split by '\n\n' into five
        // capitalised sections plus a closing source line. The text itself tells the reader to
        // scroll with the arrow keys, so it is sized for a scrolling view. Section order and count
        // should stay the same across the three literals.
        DATA.put("controls_body", new String[]{
"РУХ І БІГ\nЛівий стік: вперед / назад та кроки вбік.\nПравий стік: поворот ліворуч / праворуч.\nСпочатку ввімкнена ходьба. L3 (натиснути лівий стік): перемкнути ходьбу / біг. Утримувати кнопку не потрібно. Режим зберігається для кампанії; повідомлення показує поточний режим. Слабше відхилення стіка — повільніший рух. Чутливість стика налаштовується окремо від режиму ходьби / бігу.\n\nСТРИБОК І ПРИЦІЛЮВАННЯ\nY (верхня лицева кнопка; △ на PlayStation): стрибок. Це розширення Crispy Doom, якого не було в класичному DOOM. Стрибок може дозволити обійти перешкоди рівня. Невисокі сходинки персонаж долає автоматично. Присідання немає. Правий стік не дивиться вгору / вниз; вертикальне прицілювання виконує гра.\n\nБІЙ І ВЗАЄМОДІЯ\nRT (правий курок) або A: стріляти. Утримуйте для повторних пострілів.\nX: відчинити двері або натиснути перемикач. Підійдіть ближче та поверніться до нього; деякі двері потребують ключа.\nLB / RB: попередня / наступна зброя.\nЗброя, набої, аптечки та ключі підбираються автоматично, коли ви проходите по них.\nSelect / View: відкрити або закрити мапу.\n\nМЕНЮ ТА ЗБЕРЕЖЕННЯ\nStart або B: меню PIXELHALL. На пульті — «Назад».\nХрестовина ↑ ↓: вибір; A або OK: підтвердити; B / «Назад»: закрити. RT у меню не підтверджує вибір.\n«Зберегти гру»: оберіть одну з 6 комірок; запис у зайняту комірку замінює її. «Завантажити гру»: оберіть збереження. Кампанії мають окремі збереження.\n«Геймпад · Чутливість»: поворот і рух 10–200%; ← → змінюють значення, ↑ ↓ обирають регулятор; «Застосувати» зберігає. Стандарт — 100%.\n«Нова гра» запускає рівень заново з вибраною складністю / епізодом. Перед виходом до кампаній збережіться.\n\nПРО КНОПКИ\nНазви наведено для Xbox / стандартного SDL-геймпада. A — нижня лицева кнопка, B — права, X — ліва; на PlayStation це зазвичай ×, ○, □. Розкладка залежить від розпізнавання контролера Android / SDL.\nПульт підходить для меню; для повної гри потрібен двостіковий геймпад.\nПрокручуйте цю інструкцію стрілками ↑ ↓.\n\nДжерело: фактичні налаштування PIXELHALL, код Crispy Doom (g_game.c / i_joystick.c) та SDL2. github.com/fabiangreffrath/crispy-doom · libsdl.org",
"ДВИЖЕНИЕ И БЕГ\nЛевый стик: вперёд / назад и шаги в стороны.\nПравый стик: поворот влево / вправо.\nИзначально включена ходьба. L3 (нажать левый стик): переключить ходьбу / бег. Удерживать кнопку не нужно. Режим сохраняется для кампании; сообщение показывает текущий режим. Слабее отклонение стика — медленнее движение. Чувствительность стика настраивается отдельно от режима ходьбы / бега.\n\nПРЫЖОК И ПРИЦЕЛИВАНИЕ\nY (верхняя лицевая кнопка; △ на PlayStation): прыжок. Это расширение Crispy Doom, которого не было в классическом DOOM. Прыжок может позволить обойти препятствия уровня. Невысокие ступеньки персонаж преодолевает автоматически. Приседания нет. Правый стик не смотрит вверх / вниз; вертикальное прицеливание выполняет игра.\n\nБОЙ И ВЗАИМОДЕЙСТВИЕ\nRT (правый курок) или A: стрелять. Удерживайте для повторных выстрелов.\nX: открыть дверь или нажать переключатель. Подойдите ближе и повернитесь к нему; некоторые двери требуют ключа.\nLB / RB: предыдущее / следующее оружие.\nОружие, патроны, аптечки и ключи подбираются автоматически, когда вы проходите по ним.\nSelect / View: открыть или закрыть карту.\n\nМЕНЮ И СОХРАНЕНИЯ\nStart или B: меню PIXELHALL. На пульте — «Назад».\nКрестовина ↑ ↓: выбор; A или OK: подтвердить; B / «Назад»: закрыть. RT в меню не подтверждает выбор.\n«Сохранить игру»: выберите одну из 6 ячеек; запись в занятую ячейку заменяет её. «Загрузить игру»: выберите сохранение. У кампаний отдельные сохранения.\n«Геймпад · Чувствительность»: поворот и движение 10–200%; ← → меняют значение, ↑ ↓ выбирают регулятор; «Применить» сохраняет. Стандарт — 100%.\n«Новая игра» запускает уровень заново с выбранной сложностью / эпизодом. Перед выходом к кампаниям сохранитесь.\n\nО КНОПКАХ\nНазвания приведены для Xbox / стандартного SDL-геймпада. A — нижняя лицевая кнопка, B — правая, X — левая; на PlayStation это обычно ×, ○, □. Раскладка зависит от распознавания контроллера Android / SDL.\nПульт подходит для меню; для полноценной игры нужен двухстиковый геймпад.\nПрокручивайте инструкцию стрелками ↑ ↓.\n\nИсточник: фактические настройки PIXELHALL, код Crispy Doom (g_game.c / i_joystick.c) и SDL2. github.com/fabiangreffrath/crispy-doom · libsdl.org",
"MOVEMENT AND RUNNING\nLeft stick: move forward / backward and strafe.\nRight stick: turn left / right.\nWalking is the initial mode. L3 (click the left stick): toggle walking / running. No need to hold the button. The mode is saved per campaign; a message shows the selected mode. Smaller stick deflections move more slowly. Stick sensitivity is configured separately from walking / running mode.\n\nJUMPING AND AIMING\nY (top face button; △ on PlayStation): jump. This is a Crispy Doom extension, absent from classic DOOM. Jumping may let you bypass level obstacles. Small steps are climbed automatically. There is no crouching. The right stick does not look up / down; the game handles vertical aiming.\n\nCOMBAT AND INTERACTION\nRT (right trigger) or A: fire. Hold for repeated shots.\nX: open a door or activate a switch. Move close and face it; some doors require a key.\nLB / RB: previous / next weapon.\nWeapons, ammunition, health and keys are collected automatically when you walk over them.\nSelect / View: open or close the automap.\n\nMENUS AND SAVES\nStart or B: PIXELHALL menu. On a remote, use Back.\nD-pad ↑ ↓: select; A or OK: confirm; B / Back: close. RT does not confirm menu choices.\nSave game: choose one of 6 slots; saving to an occupied slot overwrites it. Load game: choose a saved game. Each campaign has separate saves.\nGamepad · Sensitivity: turning and movement 10–200%; ← → adjust, ↑ ↓ select a slider; Apply saves your changes. Default: 100%.\nNew game starts a fresh level with the chosen difficulty / episode. Save before returning to campaign selection.\n\nBUTTON NAMES\nNames follow Xbox / standard SDL mappings. A is the bottom face button, B the right, X the left; on PlayStation these are usually ×, ○, □. Mapping depends on Android / SDL controller recognition.\nA remote operates menus; full gameplay needs a dual-stick controller.\nScroll this guide with ↑ ↓.\n\nSource: shipped PIXELHALL settings, Crispy Doom code (g_game.c / i_joystick.c) and SDL2. github.com/fabiangreffrath/crispy-doom · libsdl.org"});
        // One paragraph of explanation and one source paragraph, separated by '\n\n', in each
        // language.
        DATA.put("originals_body", new String[]{"Повні оригінальні кампанії продаються окремо. Steam і GOG включають DOS-версії. Встановіть оригінал на ПК та передайте DOOM.WAD / DOOM2.WAD на ТВ.\n\nДжерело: Bethesda Support, стаття 66400. Freedoom усередині APK не потребує купівлі. DOOM Shareware — лише перший епізод.", "Полные оригинальные кампании продаются отдельно. Steam и GOG включают DOS-версии. Установите оригинал на ПК и передайте DOOM.WAD / DOOM2.WAD на ТВ.\n\nИсточник: Bethesda Support, статья 66400. Freedoom внутри APK не требует покупки. DOOM Shareware — только первый эпизод.", "The complete original campaigns are sold separately. Steam and GOG include the DOS versions. Install an original on your PC, then transfer DOOM.WAD / DOOM2.WAD to the TV.\n\nSource: Bethesda Support, article 66400. Bundled Freedoom requires no purchase. DOOM Shareware includes only the first episode."});
        // Label only. The text 'open_other' beside it tells the user to open the matching page on
        // another device.
        DATA.put("bethesda", new String[]{"Інструкція Bethesda", "Инструкция Bethesda", "Bethesda instructions"});
        DATA.put("open_other", new String[]{"Відкрийте на телефоні / ПК", "Откройте на телефоне / ПК", "Open on a phone / PC"});
        // Links appear here as plain lines of text between '\n\n'-separated blocks. This class
        // does nothing to make them clickable, and the license names are written identically in
        // all three languages.
        DATA.put("credits", new String[]{"Розробка — PIXELHALL\nAndroid TV: інтерфейс, імпорт файлів і керування\nhttps://pixelhall.example\n\nDuke Nukem 3D: 3D Realms\nEDuke32 / emileb: GPL-2.0 та окрема Build license. Build: Ken Silverman. Безкоштовне некомерційне поширення; повні умови нижче.\nhttps://github.com/emileb/eduke32_mobile\n\nРушій DOOM: Crispy Doom · GPL-2.0-or-later\nhttps://github.com/fabiangreffrath/crispy-doom\n\nМультимедіа та ввід: SDL2 / SDL2_mixer · zlib\nhttps://libsdl.org\n\nВбудовані кампанії, графіка, музика: Freedoom project · BSD\nhttps://freedoom.github.io\n\nОригінальні DOOM / DOOM II: id Software. Їхні комерційні ресурси не входять до APK.\n\nНезалежний неофіційний порт. Тексти ліцензій наведено мовою оригіналу.", "Разработка — PIXELHALL\nAndroid TV: интерфейс, импорт файлов и управление\nhttps://pixelhall.example\n\nDuke Nukem 3D: 3D Realms\nEDuke32 / emileb: GPL-2.0 и отдельная Build license. Build: Ken Silverman. Бесплатное некоммерческое распространение; полные условия ниже.\nhttps://github.com/emileb/eduke32_mobile\n\nДвижок DOOM: Crispy Doom · GPL-2.0-or-later\nhttps://github.com/fabiangreffrath/crispy-doom\n\nМультимедиа и ввод: SDL2 / SDL2_mixer · zlib\nhttps://libsdl.org\n\nВстроенные кампании, графика, музыка: Freedoom project · BSD\nhttps://freedoom.github.io\n\nОригинальные DOOM / DOOM II: id Software. Их коммерческие ресурсы не входят в APK.\n\nНезависимый неофициальный порт. Тексты лицензий приведены на языке оригинала.", "Developed by PIXELHALL\nAndroid TV: interface, file import and controls\nhttps://pixelhall.example\n\nDuke Nukem 3D: 3D Realms\nEDuke32 / emileb: GPL-2.0 and separate Build license. Build: Ken Silverman. Free noncommercial distribution; full terms below.\nhttps://github.com/emileb/eduke32_mobile\n\nDOOM engine: Crispy Doom · GPL-2.0-or-later\nhttps://github.com/fabiangreffrath/crispy-doom\n\nMultimedia and input: SDL2 / SDL2_mixer · zlib\nhttps://libsdl.org\n\nBundled campaigns, artwork and music: Freedoom project · BSD\nhttps://freedoom.github.io\n\nOriginal DOOM / DOOM II: id Software. Their commercial assets are not included in this APK.\n\nIndependent unofficial port. License texts are retained in their original language."});
        // The 'resume' through 'exit' keys label the in-game menu entries. 'exit' returns to
        // campaign selection rather than quitting.
        DATA.put("resume", new String[]{"Продовжити", "Продолжить", "Resume"});
        DATA.put("new", new String[]{"Нова гра", "Новая игра", "New game"});
        DATA.put("save", new String[]{"Зберегти гру", "Сохранить игру", "Save game"});
        DATA.put("load", new String[]{"Завантажити гру", "Загрузить игру", "Load game"});
        DATA.put("exit", new String[]{"До вибору кампанії", "К выбору кампании", "Choose another campaign"});
        // Heading for the four level keys 'easy', 'normal', 'hard' and 'nightmare'. Because the
        // map is unordered, the order in which they are listed comes from the calling code, not
        // from these put calls.
        DATA.put("difficulty", new String[]{"Складність", "Сложность", "Difficulty"});
        DATA.put("easy", new String[]{"Легко", "Легко", "Easy"});
        DATA.put("normal", new String[]{"Звичайно", "Обычно", "Normal"});
        DATA.put("hard", new String[]{"Важко", "Сложно", "Hard"});
        DATA.put("nightmare", new String[]{"Кошмар", "Кошмар", "Nightmare"});
        // 'episode' and 'slot' are short nouns. Any number appended to them is added outside this
        // class.
        DATA.put("episode", new String[]{"Епізод", "Эпизод", "Episode"});
        DATA.put("slot", new String[]{"Комірка", "Слот", "Slot"});
        // Label for a save slot with nothing in it. It contrasts with the 'saving' and 'saved'
        // statuses that follow.
        DATA.put("empty", new String[]{"Порожньо", "Пусто", "Empty"});
        DATA.put("saved", new String[]{"Гру збережено", "Игра сохранена", "Game saved"});
        DATA.put("saving", new String[]{"Збереження…", "Сохранение…", "Saving…"});
        // Differs from 'game_source_original' only in the asset clause before the first ' · '. The
        // engine and license text after it repeats wording also found in 'credits'.
        DATA.put("game_source_freedoom", new String[]{"Ресурси: Freedoom project · Duke Nukem 3D: 3D Realms\nEDuke32 / emileb: GPL-2.0 та окрема Build license. Build: Ken Silverman. Безкоштовне некомерційне поширення; повні умови нижче.\nhttps://github.com/emileb/eduke32_mobile\n\nРушій DOOM: Crispy Doom", "Ресурсы: Freedoom project · Duke Nukem 3D: 3D Realms\nEDuke32 / emileb: GPL-2.0 и отдельная Build license. Build: Ken Silverman. Бесплатное некоммерческое распространение; полные условия ниже.\nhttps://github.com/emileb/eduke32_mobile\n\nДвижок DOOM: Crispy Doom", "Assets: Freedoom project · Duke Nukem 3D: 3D Realms\nEDuke32 / emileb: GPL-2.0 and separate Build license. Build: Ken Silverman. Free noncommercial distribution; full terms below.\nhttps://github.com/emileb/eduke32_mobile\n\nDOOM engine: Crispy Doom"});
        // Mirror of 'game_source_freedoom' for imported original data, with the same line
        // structure in all three languages.
        DATA.put("game_source_original", new String[]{"Ресурси: id Software / ваш WAD · Duke Nukem 3D: 3D Realms\nEDuke32 / emileb: GPL-2.0 та окрема Build license. Build: Ken Silverman. Безкоштовне некомерційне поширення; повні умови нижче.\nhttps://github.com/emileb/eduke32_mobile\n\nРушій DOOM: Crispy Doom", "Ресурсы: id Software / ваш WAD · Duke Nukem 3D: 3D Realms\nEDuke32 / emileb: GPL-2.0 и отдельная Build license. Build: Ken Silverman. Бесплатное некоммерческое распространение; полные условия ниже.\nhttps://github.com/emileb/eduke32_mobile\n\nДвижок DOOM: Crispy Doom", "Assets: id Software / your WAD · Duke Nukem 3D: 3D Realms\nEDuke32 / emileb: GPL-2.0 and separate Build license. Build: Ken Silverman. Free noncommercial distribution; full terms below.\nhttps://github.com/emileb/eduke32_mobile\n\nDOOM engine: Crispy Doom"});
    }
    /**
     * Looks up the key, then picks the language column after forcing the index into 0..2. Unknown
     * keys return the key string unchanged, so a misspelled key comes back as its own text instead
     * of null or an exception.
     */
    public static String get(int language, String key) {
        // HashMap.get returns null both for an unknown key and for a null key, because no null key
        // is ever stored. A null key therefore makes get return null.
        String[] value = DATA.get(key);
        // The clamp maps any int to a valid column. For example, language 5 gives Math.min(2, 5) =
        // 2, which is English, and language -1 gives Math.max(0, -1) = 0, which is Ukrainian. An
        // out-of-range index therefore never throws here.
        return value != null ? value[Math.max(0, Math.min(2, language))] : key;
    }
    /**
     * Derives a language index from the JVM's default locale, using the same 0/1/2 order as the
     * arrays. The locale is read on every call, so a later change of the default locale changes
     * what this method returns.
     */
    public static int system() {
        // getLanguage yields the lowercase language code of the default locale, or an empty string
        // when none is set.
        String language = Locale.getDefault().getLanguage();
        // Only 'uk' gives 0 and only 'ru' gives 1. Every other code, including an empty one, gives
        // 2, so English is the fallback for all unlisted languages.
        return language.equals("uk") ? 0 : language.equals("ru") ? 1 : 2;
    }
}
