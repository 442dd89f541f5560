/*
 * Chooses between the built-in Russian interface text and English text, based on the device's
 * default locale language. Callers pass the Russian string itself as the key to t. t returns that
 * string unchanged unless en reports English, and only then consults the table. en caches its
 * decision on the first call, and fill runs on the first English lookup, so the table is never
 * built when the locale is Russian, Ukrainian or Belarusian. Lookups match whole strings exactly,
 * and any string missing from the table comes back as given.
 */
package com.velvenia.classic;

import java.util.Hashtable;
import java.util.Locale;

/**
 * Переводит русские строки интерфейса на английский, если язык системы не
 * русский, украинский или белорусский. Строки, которых нет в таблице,
 * остаются русскими.
 */
final class Tr {
  /**
   * Private so no instances are made; all state and behavior are static.
   */
  private Tr() {}

  /**
   * Raw table keyed by the exact Russian text, with the English text as the value. It stays empty
   * until the first English lookup in t triggers fill, and values are cast back to String when
   * read.
   */
  private static final Hashtable MAP = new Hashtable();
  /**
   * Three states: null means the locale has not been checked yet. After the first en call it holds
   * the cached answer for the rest of the process, so a later change of the default locale is not
   * picked up.
   */
  private static Boolean english;

  /**
   * Returns true when English should be shown; the locale is read only on the first call, and
   * later calls return the cached flag.
   */
  static boolean en() {
    if (english == null) {
      // getLanguage gives the lowercase language code. For example, a German locale yields "de",
      // which is none of the three codes below and so selects English.
      String language = Locale.getDefault().getLanguage();
      boolean isRussian = "ru".equals(language)
          || "uk".equals(language)
          || "be".equals(language);
      // Stored as the shared Boolean constants so later calls only unwrap the cached value.
      english = isRussian ? Boolean.FALSE : Boolean.TRUE;
    }
    return english.booleanValue();
  }

  /**
   * Adds every pair. Keys must match the caller's text character for character, including leading
   * or trailing spaces, newlines and quote marks, so some texts appear twice: once with a leading
   * newline or space and once without. Case also matters, so "код " and "Код " are separate
   * entries.
   */
  private static void fill() {
    MAP.put("Сервер временно не отвечает. Повторите попытку позже.", "The server is not responding. Please try again later.");
    MAP.put("Не удалось подключиться к серверам. Проверьте подключение к интернету и повторите попытку.", "Couldn't connect to the servers. Check your internet connection and try again.");
    MAP.put("Выход", "Exit");
    MAP.put("Не хватает оперативной памяти, разрешение снижено.", "Not enough RAM, the resolution has been lowered.");
    MAP.put("Вы точно хотите выйти из приложения?", "Are you sure you want to exit the app?");
    MAP.put("Нет", "No");
    MAP.put("Да", "Yes");
    MAP.put("Телеканал Дождь", "TV Rain");
    MAP.put("Звук прямого эфира", "Live broadcast audio");
    MAP.put("Звук эфира", "Broadcast audio");
    MAP.put("Отправить отчёт", "Send report");
    MAP.put("Скопировано", "Copied");
    MAP.put("Не удалось скопировать", "Couldn't copy");
    MAP.put("\nПоследние шаги:\n", "\nLast steps:\n");
    MAP.put("Последние шаги:\n", "Last steps:\n");
    MAP.put("Приложение закрылось из-за ошибки", "The app closed because of an error");
    MAP.put("Нажмите «Копировать» или «Отправить» и перешлите текст разработчику.", "Tap “Copy” or “Send” and forward the text to the developer.");
    MAP.put("Копировать", "Copy");
    MAP.put("Отправить", "Send");
    MAP.put("Закрыть", "Close");
    MAP.put("Версия 1.0.2 (сборка 3), Android ", "Version 1.0.2 (build 3), Android ");
    MAP.put("Информация", "Information");
    MAP.put("Телеканал ДОЖДЬ /// Программа передач", "TV Rain /// Program guide");
    MAP.put("Программа передач /// ", "Program guide /// ");
    MAP.put("пустой ответ", "empty response");
    MAP.put("не картинка", "not an image");
    MAP.put("нет картинки", "no image");
    MAP.put("Номер страницы", "Page number");
    MAP.put("Отмена", "Cancel");
    MAP.put("Перейти", "Go");
    MAP.put("Низкое (360p)", "Low (360p)");
    MAP.put("Среднее (480p)", "Medium (480p)");
    MAP.put("Высокое (720p)", "High (720p)");
    MAP.put("Очень высокое (1080p)", "Very high (1080p)");
    MAP.put("Очень низкое (180p)", "Very low (180p)");
    MAP.put("Не удалось подключиться к серверам. Проверьте подключение к интернету: звук появится, как только связь восстановится.", "Couldn't connect to the servers. Check your internet connection: the sound will start as soon as the connection is back.");
    MAP.put("Причина: ", "Reason: ");
    MAP.put("код ", "code ");
    MAP.put("Код ", "Code ");
    MAP.put("Что-то пошло не так, попробуйте перезапустить приложение", "Something went wrong, please restart the app");
    MAP.put("Недостаточная скорость интернет-подключения. Качество видео автоматически изменено.", "Your internet connection is too slow. Video quality was lowered automatically.");
    MAP.put("Не удалось загрузить страницу ", "Couldn't load page ");
    MAP.put("Не удалось загрузить.", "Couldn't load.");
    MAP.put("Видео этого выпуска недоступно.", "The video of this episode is unavailable.");
    MAP.put("Телешоу", "Teleshows");
    MAP.put(" Телешоу", " Teleshows");
    MAP.put("Выпуски временно недоступны", "Episodes are temporarily unavailable");
    MAP.put("Не удалось загрузить список выпусков. Проверьте подключение к интернету.", "Couldn't load the episode list. Check your internet connection.");
    MAP.put("Пожалуйста, подождите.\nИдёт загрузка телешоу.", "Please wait.\nLoading teleshows.");
    MAP.put("Выпусков пока нет.", "No episodes yet.");
    MAP.put("Страница ", "Page ");
    MAP.put(" недоступна.", " is unavailable.");
    MAP.put("Не удалось открыть раздел", "Couldn't open this section");
    MAP.put("Не удалось подключиться к серверам. Проверьте подключение к интернету: трансляция продолжится сама, как только связь появится.", "Couldn't connect to the servers. Check your internet connection: the broadcast will resume as soon as the connection is back.");
    MAP.put("Видео не поддерживается этим устройством.", "This device does not support the video.");
    MAP.put(" Включён режим «Радио»: играет только звук.", " Radio mode is on: audio only.");
    MAP.put("Программа передач\nвременно недоступна.", "Program guide\ntemporarily unavailable.");
    MAP.put("Пожалуйста, подождите.\nИдёт загрузка программы передач.", "Please wait.\nLoading the program guide.");
    MAP.put("Исходное (Авто)", "Original (Auto)");
    MAP.put("Во весь экран (Растянуть)", "Full screen (Stretch)");
    MAP.put("4:3 (Классика)", "4:3 (Classic)");
    MAP.put("5:4 (Компактный)", "5:4 (Compact)");
    MAP.put("3:2 (Фотоформат)", "3:2 (Photo)");
    MAP.put("14:9 (Универсальный)", "14:9 (Universal)");
    MAP.put("16:9 (Широкоэкранный)", "16:9 (Widescreen)");
    MAP.put("16:10 (Планшетный)", "16:10 (Tablet)");
    MAP.put("21:9 (Кино)", "21:9 (Cinema)");
    MAP.put("1:1 (Квадрат)", "1:1 (Square)");
    MAP.put("Не удалось подключиться к серверам. Проверьте подключение к интернету и откройте выпуск ещё раз.", "Couldn't connect to the servers. Check your internet connection and open the episode again.");
    MAP.put("Не удалось воспроизвести видео на этом устройстве. Попробуйте выбрать другое разрешение или откройте выпуск ещё раз.", "Couldn't play the video on this device. Try another resolution or open the episode again.");
    MAP.put("Режим радио", "Radio mode");
    MAP.put("Весь экран", "Full screen");
    MAP.put("Телешоу пока нет.", "No teleshows yet.");
    MAP.put("Телешоу временно недоступны", "Teleshows are temporarily unavailable");
    MAP.put("Не удалось связаться с сервером Дождя. Проверьте подключение к интернету.", "Couldn't reach the TV Rain server. Check your internet connection.");
    MAP.put("Не удалось воспроизвести звук: ", "Couldn't play the sound: ");
    MAP.put("Ошибка: ", "Error: ");
    MAP.put("Повторить", "Retry");
    MAP.put("Не удалось загрузить видео: ", "Couldn't load the video: ");
    MAP.put("Видео не поддерживается этим устройством, играет только звук.", "This device does not support the video, playing audio only.");
    MAP.put("Не удалось воспроизвести поток.", "Couldn't play the stream.");
    MAP.put("остановлено", "stopped");
    MAP.put("пустой список потоков", "empty stream list");
    MAP.put("Это устройство не тянет видео такого качества, играет только звук.", "This device can't handle video of this quality, playing audio only.");
    MAP.put("мало памяти", "low memory");
    MAP.put("Разрешение", "Resolution");
    MAP.put("Масштабирование", "Scaling");
    MAP.put("Не удалось", "Failed");
    MAP.put("ОК", "OK");
    MAP.put("Нет соединения", "No connection");
    MAP.put("Ошибка", "Error");
    MAP.put("Программа закрылась без сообщения об ошибке.\n", "The app closed without an error message.\n");
    // The long connection messages also appear split into a fixed prefix and a fixed ending. Text
    // assembled from those pieces can then be translated piece by piece as well as whole, but each
    // piece still needs its own exact key.
    MAP.put("Не удалось подключиться к серверам. Проверьте подключение к интернету: ", "Couldn't connect to the servers. Check your internet connection: ");
    MAP.put("трансляция продолжится сама, как только связь появится.", "the broadcast will resume as soon as the connection is back.");
    MAP.put("появится, как только связь восстановится.", "the sound will start as soon as the connection is back.");
    MAP.put("Не удалось подключиться к серверам. Проверьте подключение к интернету: звук ", "Couldn't connect to the servers. Check your internet connection: the sound ");
  }

  /**
   * Перевод строки-ключа. Если в таблице перевода нет — возвращает
   * как есть.
   */
  static String t(String s) {
    // A null key stays null. For the three listed languages the input is returned at once, before
    // the table is touched.
    if (s == null || !en()) {
      return s;
    }
    // The table is filled on demand; since fill leaves it non-empty, this branch runs only on the
    // first English lookup.
    if (MAP.isEmpty()) {
      fill();
    }
    // Example: with an English locale, t("Да") yields "Yes", while t("Да!") finds no entry, so
    // result is null and "Да!" is returned unchanged.
    String result = (String) MAP.get(s);
    return result == null ? s : result;
  }
}
