CREATE TABLE genres (id INTEGER PRIMARY KEY, name TEXT, name_en TEXT, sort_order INTEGER);
INSERT INTO genres VALUES (1, 'Tất cả', 'All', 0);
INSERT INTO genres VALUES (2, 'Nhạc trẻ', 'Pop', 1);
INSERT INTO genres VALUES (3, 'Trữ tình', 'Bolero', 2);
INSERT INTO genres VALUES (4, 'Nhạc rock', 'Rock', 3);
INSERT INTO genres VALUES (5, 'Thiếu nhi', 'Children', 4);
CREATE TABLE songs (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, name_clear TEXT, singer TEXT, singer_clear TEXT, author TEXT, author_clear TEXT, lyric_clear TEXT, song_code TEXT, Genre INTEGER, is_downloaded INTEGER DEFAULT 0);
INSERT INTO songs (name, name_clear, singer, singer_clear, author, author_clear, lyric_clear, song_code, Genre, is_downloaded) VALUES
    ('Mưa trên phố cũ', 'mua tren pho cu', 'Lan Anh', 'lan anh', 'Trần Minh Khôi', 'tran minh khoi', 'mua roi tren pho cu loi ve con uot mem', '50001', 2, 0),
    ('Chiều quê yên bình', 'chieu que yen binh', 'Quang Vinh', 'quang vinh', 'Lê Văn Hòa', 'le van hoa', 'chieu que yen binh qua khoi bep bay len cao', '50002', 3, 0),
    ('Bé tập hát', 'be tap hat', 'Bé Mai', 'be mai', 'Nguyễn Thu Hà', 'nguyen thu ha', 'be tap hat la la la la', '50003', 5, 0),
    ('Ánh trăng bên sông', 'anh trang ben song', 'Thanh Vy', 'thanh vy', 'Phạm Quốc Bảo', 'pham quoc bao', 'anh trang soi ben song vang', '50004', 3, 0),
    ('Giấc mơ xanh', 'giac mo xanh', 'Minh Tâm', 'minh tam', 'Trần Minh Khôi', 'tran minh khoi', 'giac mo xanh bay xa', '50005', 2, 0),
    ('Tiếng gọi ngày mai', 'tieng goi ngay mai', 'Nhóm Sóng Mới', 'nhom song moi', 'Vũ Hải Nam', 'vu hai nam', 'ta cung hat vang tieng goi ngay mai', '50006', 4, 0),
    ('Khúc ca mùa thu', 'khuc ca mua thu', 'Quang Vinh', 'quang vinh', 'Lê Văn Hòa', 'le van hoa', 'la vang roi khuc ca mua thu', '50007', 3, 0),
    ('Hạt mưa nhỏ', 'hat mua nho', 'Bé Mai', 'be mai', 'Nguyễn Thu Hà', 'nguyen thu ha', 'ti tach hat mua nho roi', '50008', 5, 0),
    ('100 ngày nắng', '100 ngay nang', 'Lan Anh', 'lan anh', 'Hoàng Gia Huy', 'hoang gia huy', 'mot tram ngay nang ben em', '50009', 2, 0),
    ('Sóng vỗ bờ xa', 'song vo bo xa', 'Nhóm Sóng Mới', 'nhom song moi', 'Vũ Hải Nam', 'vu hai nam', 'song vo bo xa gio ngan khoi', '50010', 4, 0),
    ('Yêu thương còn mãi', 'yeu thuong con mai', 'Thanh Vy', 'thanh vy', 'Phạm Quốc Bảo', 'pham quoc bao', 'yeu thuong con mai trong tim', '50011', 3, 0),
    ('Ô cửa sổ xanh', 'o cua so xanh', 'Minh Tâm', 'minh tam', 'Hoàng Gia Huy', 'hoang gia huy', 'ben o cua so xanh em cho', '50012', 5, 0);
